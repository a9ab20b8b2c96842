package si.fenrelor.next.core.model;

public final class R {

    private R() {
    }

}
