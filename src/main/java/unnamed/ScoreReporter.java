/*
 * Builds a score submission query from a nickname, a score and an extra text, and passes it to a
 * shared HttpRequester as a "scoreadd" request. The requester is held in a static field set by the
 * constructor, so one must be supplied before reportScore is called.
 */
package unnamed;

public final class ScoreReporter
{
    private static HttpRequester sender;
    
    public ScoreReporter() {}
    
    public ScoreReporter(final HttpRequester sender) {
        super();
        ScoreReporter.sender = sender;
    }

    
    public static boolean reportScore(final String nick, final int score, final String scp) {
        // For nick "Al B", score 42 and scp "x", the query is "pid=Al%20B&score=42&scp=x".
        final String query = "pid=" + encode(nick) + "&score=" + Integer.toString(score) + "&scp=" + encode(scp);
        return sender.request(query, "scoreadd", 1);
    }
    
    private static String encode(final String value) {
        // Percent-encodes each byte of the platform default encoding and keeps letters, digits and
        // the characters "-", "_", "." and "*" unchanged. A null value is sent as the text "null".
        if (value == null) {return "null";}
        final String hex = "0123456789ABCDEF";
        final byte[] bytes = value.getBytes();
        final StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            final int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                out.append((char)b);
            } else {
                out.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 0x0F));
            }
        }
        return out.toString();
    }
    
}
