/*
 * Runs the system ping binary with two packets against a host and scans its output for the summary
 * line containing "avg". It parses that line's slash-separated names and values into a PingResult.
 * Every field starts at 1000 and keeps it when the summary is missing or cannot be parsed. Any
 * throwable, checked ones included, leaves through rethrow without being wrapped.
 */
package app.netutil;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * ip地址ping网络测试
 */
public final class PingTool {

    public static PingResult ping(String host) {
        String command = String.format("/system/bin/ping -c %d %s", 2, host);
        try {
            Process p = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String summaryMarker = "avg";
            String line;
            String result = null;
            // Reading stops at the first matching line, and the rest of the output is left unread
            // before destroy.
            while ((line = reader.readLine()) != null) {
                if (line.contains(summaryMarker)) {
                    result = line;
                    break;
                }
            }
            reader.close();
            p.destroy();
            PingResult pingResult = new PingResult(1000, 1000, 1000, 1000);
            if (!TextUtils.isEmpty(result)) {
                // e.g. "rtt min/avg/max/mdev = a/b/c/d ms"
                String[] sides = result.split("=");
                // The line must split into exactly two parts around "=", else the defaults come
                // back.
                if (sides == null || sides.length != 2)
                    return pingResult;
                String[] fieldNames = sides[0].split("/");
                String[] values = sides[1].split("/");
                // Names and values must pair one to one, at least four of each; "rtt
                // min/avg/max/mdev = 1.2/3.4/5.6/0.7 ms" splits into four on each side.
                if (fieldNames != null && fieldNames.length != 0
                        && values != null && values.length != 0 && fieldNames.length == values.length && fieldNames.length >= 4) {
                    for (int i = 0; i < fieldNames.length; i++) {
                        try {
                            // The last value reads "0.7 ms", so the unit is stripped before
                            // parsing, while the first name "rtt min" still matches "min".
                            double time = Double.parseDouble(values[i].replace("ms", "").trim());
                            if (fieldNames[i].contains("min")) {
                                pingResult.minTime = time;

                            } else if (fieldNames[i].contains("avg")) {
                                pingResult.avgTime = time;

                            } else if (fieldNames[i].contains("max")) {
                                pingResult.maxTime = time;

                            } else if (fieldNames[i].contains("mdev")) {
                                pingResult.mdevTime = time;

                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            // A bad number stops the loop, keeping fields already set and defaults
                            // for the rest.
                            break;
                        }
                    }
                }
            }
            return pingResult;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged, while the
        // RuntimeException return type lets callers write throw.
        throw (T) e;
    }

    public static final class PingResult {

        public double minTime;

        public double avgTime;

        public double maxTime;

        public double mdevTime;

        public PingResult(double minTime, double avgTime, double maxTime, double mdevTime) {
            this.minTime = minTime;
            this.avgTime = avgTime;
            this.maxTime = maxTime;
            this.mdevTime = mdevTime;
        }
    }
}
