/*
 * Parses ping command output into an STPingResult and derives a single latency figure from the
 * individual reply times. parseValues reads the summary statistics line, while best3Of5 scans the
 * per-reply time values. Both treat null or empty output as empty and never throw.
 */
package com.tm.speedtest;

import java.util.Arrays;

public class STUtils {
    public static STPingResult parseValues(final String pingResp, final String url,
            final int error, final String errorMsg) {
        int pos, last;
        final STPingResult ping = new STPingResult();

        ping.error = error;
        ping.errorMsg = errorMsg;

        ping.response = pingResp == null ? "" : pingResp;
        ping.url = url == null ? "" : url;

        if (pingResp != null && pingResp.length() != 0) {
            pos = pingResp.indexOf("---");

            // "---" only gates the search; the " = " lookup starts again from index 0, and a "---"
            // at index 0 stops parsing.
            if (pos > 0) {
                pos = pingResp.indexOf(" = ");
            }

            if (pos > 0) {
                pos += 3;
            }

            // Example: for "min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms", pos lands on "10.1" and
            // last on the space before "ms", giving four slash-separated numbers. If " = " is
            // missing, pos is -1 and the check below skips parsing.
            last = pingResp.indexOf(" ", pos);

            if (pos > 0 && last > pos) {
                final String[] values = pingResp
                        .substring(pos, last).split("/");

                // Any other number of fields is ignored without setting an error, and min, avg,
                // max and stddev stay unset.
                if (values != null && values.length == 4) {
                    try {
                        ping.min = Double.parseDouble(values[0]);
                        ping.avg = Double.parseDouble(values[1]);
                        ping.max = Double.parseDouble(values[2]);
                        ping.stddev = Double.parseDouble(values[3]);

                    } catch (final Exception e) {
                        ping.error = 506;
                        ping.errorMsg = "Can not parse ping values";
                    }
                }

            }
        } else {
            ping.error = 506;
            ping.errorMsg = "Invalid ping response";
        }

        return ping;
    }

    public static double best3Of5(final STPingResult ping) {
        return best3Of5(ping.response);
    }

    /**
     * Collects up to five numbers found between "time=" and the following "ms". When exactly five
     * were found, it returns the mean of the three smallest, truncated to a whole number;
     * otherwise it returns 0. Example: times 20, 11, 13, 12 and 30 sort to 11, 12, 13, 20, 30, and
     * (11+12+13)/3 gives 12.
     */
    public static double best3Of5(final String pingResp) {
        double result = 0;

        if (pingResp != null && pingResp.length() != 0) {
            final String startPattern = "time=";
            final String stopPattern = "ms";
            int startPos = 0, stopPos, len, idx = 0;
            double val = 0;

            final double[] pings = new double[5];
            len = pingResp.length();
            startPos = pingResp.indexOf(startPattern, startPos);
            stopPos = pingResp.indexOf(stopPattern, startPos);

            // Requiring startPos > 0 means a "time=" at index 0 is never matched.
            while (startPos > 0 && stopPos > startPos && stopPos < len) {
                startPos += startPattern.length();

                if (stopPos > startPos) {
                    final String delay = pingResp.substring(startPos, stopPos);

                    // Replies beyond the fifth are skipped, so idx never exceeds 5.
                    if (idx >= 0 && idx < pings.length) {
                        try {
                            pings[idx] = Double.parseDouble(delay.trim());
                        } catch (final Exception e) {
                        }

                        idx++;
                    }
                }

                startPos = pingResp.indexOf(startPattern, startPos);
                stopPos = pingResp.indexOf(stopPattern, startPos);
            }

            if (idx == 5) {
                Arrays.sort(pings);
                val = 0;

                for (int n = 0; n < 3; n++) {
                    val += pings[n];
                }

                result = (int) (val / 3);
            }
        }

        return result;
    }
}
