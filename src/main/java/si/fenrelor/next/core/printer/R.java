package si.fenrelor.next.core.printer;

public final class R {

    private R() {
    }

}
