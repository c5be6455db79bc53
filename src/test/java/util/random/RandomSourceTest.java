/*
 * Tests that the default random gives varied bits, that both sources give dice values from 1 to 6
 * with every face appearing, and that the default comes back as the same instance after
 * serialization.
 */
package util.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import util.random.threadlocal.ThreadLocalRandom2;

public class RandomSourceTest {

    @Test
    public void defaultRandomGivesValuesInRange() throws Exception {
        Set<Integer> bits = new HashSet<>();
        for (int i = 0; i < 100; i++) bits.add(RandomBase.DefaultRandom.nextBits());
        // More than 90 distinct values in 100 draws allows a few repeats while still catching a
        // constant or stuck generator.
        assertTrue(bits.size() > 90);

        for (RandomSource source : new RandomSource[] {new ThreadLocalRandom2(), new ThreadLocalRandomSource()}) {
            Set<Integer> dice = new HashSet<>();
            for (int i = 0; i < 600; i++) {
                int v = source.getRandom().nextInt(6) + 1;
                assertTrue(v >= 1 && v <= 6);
                dice.add(v);
            }
            // All six faces must appear in 600 throws; missing one by chance is practically
            // impossible.
            assertEquals(6, dice.size());
        }

        // The default stays one object through serialization
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(RandomBase.DefaultRandom);
        Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertSame(RandomBase.DefaultRandom, back);
    }
}
