import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class utils {
    /* the one date pattern of --startTime and --endTime, e.g. 2026-12-17T10:00:00 (local time) */
    public static Date getDate(String date) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date);
    }
}
