/*
 * One channel entry, as the channels command prints it in JSON.
 */
package Crawler_format;

public class Channel_format {
    public String name;
    public String cam_index;
    public String frame_rate;
    public String quality;
    public String resolution;
}
