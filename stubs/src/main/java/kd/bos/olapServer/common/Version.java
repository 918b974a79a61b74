// Stand-in for the engine library (kd.bos.olapServer), which is not available here.
package kd.bos.olapServer.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

/** A dotted version such as "2.1.0", compared part by part: numerically when both parts are numbers; missing parts count as 0. */
public final class Version implements Comparable<Version> {
    /** The project's version, from the Maven-filtered version.properties beside this class. */
    public static final Version currentVersion = createVersion(readCurrentVersion());

    private final String stringValue;
    private final String[] parts;

    private Version(String stringValue) {
        this.stringValue = stringValue;
        this.parts = stringValue.split("\\.");
    }

    public static Version createVersion(String value) { return new Version(value.trim()); }

    public static Version getCurrentVersion() { return currentVersion; }

    public String getStringValue() { return stringValue; }

    /** The first part, 0 when it is not a number. */
    public int getMajorVersion() { return parts[0].matches("\\d{1,9}") ? Integer.parseInt(parts[0]) : 0; }

    /** The second part, 0 when it is missing or not a number. */
    public int getMinorVersion() { return part(1).matches("\\d{1,9}") ? Integer.parseInt(part(1)) : 0; }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int result = comparePart(part(i), other.part(i));
            if (result != 0) return result;
        }
        return 0;
    }

    @Override
    public boolean equals(Object other) { return other instanceof Version && compareTo((Version) other) == 0; }

    @Override
    public int hashCode() {
        String[] normal = Arrays.stream(parts).map(p -> p.matches("\\d+") ? p.replaceFirst("^0+(?=.)", "") : p).toArray(String[]::new);
        int length = normal.length;
        while (length > 0 && normal[length - 1].equals("0")) length--;
        return Arrays.hashCode(Arrays.copyOf(normal, length));
    }

    @Override
    public String toString() { return stringValue; }

    private String part(int i) { return i < parts.length ? parts[i] : "0"; }

    private static int comparePart(String a, String b) {
        if (a.matches("\\d+") && b.matches("\\d+")) {
            return new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
        }
        return a.compareTo(b);
    }

    private static String readCurrentVersion() {
        try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
            Properties properties = new Properties();
            if (in != null) properties.load(in);
            String value = properties.getProperty("version", "");
            return value.isEmpty() || value.startsWith("${") ? "0" : value;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the engine version", e);
        }
    }
}
