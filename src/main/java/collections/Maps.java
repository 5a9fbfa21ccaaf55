package collections;

import java.util.HashMap;
import java.util.Map;

public final class Maps {
    /**
     * A map of alternating keys and values: of("a", 1, "b", 2) gives {a=1, b=2}.
     */
    public static Map<String, Object> of(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
