package si.fenrelor.next.core.database;

public final class R {

    private R() {
    }

}
