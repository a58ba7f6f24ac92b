package i2306;

public class c7c2cdb310c {
    private c7c2cdb310c() {
    }

    public static void log(String message) {
        System.out.println(message);
    }
}
