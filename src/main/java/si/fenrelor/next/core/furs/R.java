package si.fenrelor.next.core.furs;

public final class R {

    private R() {
    }

}
