/*
 * Exercises two DAOs of the database that SolvilixAppApplication.onCreate builds, so Robolectric
 * has to create the application before a test reads SolvilixAppApplication.database. Every DAO
 * call goes through off(), which runs it on another thread and waits for its result.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.CompletableFuture;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.flow.FlowKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import entity.BadgeInfo;
import entity.UserAnswerEntity;
import jp.gartador.kobeshoes.omiseapp.SolvilixAppApplication;

/** The application's Room database, through the DAOs of app/data (off the main thread, as Room wants). */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    /**
     * Runs work on the common pool and blocks until it finishes; an exception thrown inside comes
     * out of join wrapped in a CompletionException.
     */
    private static <T> T off(java.util.function.Supplier<T> work) {
        return CompletableFuture.supplyAsync(work).join();
    }

    @Test
    public void userAnswersAreSavedOncePerUserAndReadBack() throws Exception {
        app.data.dao.UserAnswerDao answers = SolvilixAppApplication.database.userAnswerDao();
        // Two calls for user 42 with the same second value end in one row holding the later
        // answers, as the count and the read-back check.
        off(() -> { answers.remove(new UserAnswerEntity(42, 7, "{\"1\":\"a\"}")); return null; });
        off(() -> { answers.remove(new UserAnswerEntity(42, 7, "{\"1\":\"b\"}")); return null; });
        assertEquals(1, (int) off(() -> answers.countAnswers(42)));
        UserAnswerEntity saved = off(() -> {
            try {
                // get returns a Flow; runBlocking lets Java take its first value by passing the
                // continuation to FlowKt.first.
                return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        (scope, continuation) -> FlowKt.first(answers.get(42), continuation));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("{\"1\":\"b\"}", saved.getAnswers());

        off(() -> { answers.clear(); return null; });
        assertEquals(0, (int) off(() -> answers.countAnswers(42)));
    }

    @Test
    public void shownMessagesAreStoredFoundAndDeleted() {
        app.data.dao.MessageShowDao shown = SolvilixAppApplication.database.messageShowDao();
        off(() -> { shown.insertAll(new BadgeInfo(3, 103), new BadgeInfo(4, 104)); return null; });
        assertEquals(104, off(() -> shown.findByMessageId(4)).getUserMessageId());

        // The delete matches on message id 3 alone, since the second value here is 0 and not the
        // stored 103.
        off(() -> { shown.delete(new BadgeInfo(3, 0)); return null; });
        assertNull(off(() -> shown.findByMessageId(3)));
    }
}
