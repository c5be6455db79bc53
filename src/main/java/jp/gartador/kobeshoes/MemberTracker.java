package jp.gartador.kobeshoes;

/**
 * The member's own data that the screens read: the membership number.
 */
public class MemberTracker {
    private String memberNo = "";

    public String getMemberNo() {
        return memberNo;
    }

    /** Forgets the member's data, as when a guest session ends. */
    public void clearStoredData() {
        memberNo = "";
    }
}
