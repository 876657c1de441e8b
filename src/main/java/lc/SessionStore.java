package lc;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The pages of the car-number file last loaded, kept by page number. */
public class SessionStore {
    private static final SessionStore INSTANCE = new SessionStore();

    private final Map<Integer, FirmwareSession> pages = new LinkedHashMap<>();

    public static SessionStore getInstance() {
        return INSTANCE;
    }

    /** Puts a loaded file's pages in page order and makes each page's count match its boxes. */
    public synchronized void process(List<FirmwareSession> loaded) {
        Collections.sort(loaded, new Comparator<FirmwareSession>() {
            @Override
            public int compare(FirmwareSession a, FirmwareSession b) {
                return Integer.compare(a.page, b.page);
            }
        });
        for (FirmwareSession session : loaded) {
            session.count = session.boxes.size();
        }
    }

    /** Keeps a loaded file's pages; a page loaded again replaces the one kept. */
    public synchronized void merge(List<FirmwareSession> loaded) {
        for (FirmwareSession session : loaded) {
            pages.put(session.page, session);
        }
    }
}
