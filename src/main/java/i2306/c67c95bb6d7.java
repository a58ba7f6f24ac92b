package i2306;

import java.util.HashMap;

public class c67c95bb6d7<K, V> extends HashMap<K, V> {
}
