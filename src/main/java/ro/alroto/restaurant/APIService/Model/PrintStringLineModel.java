/*
 * Gson model for one line of printed text with its formatting; every field but align is kept as
 * the raw JSON string, so callers convert size and boldness themselves.
 */
package ro.alroto.restaurant.APIService.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrintStringLineModel {
    @SerializedName("string")
    @Expose
    public String string;

    @SerializedName("font_size")
    @Expose
    public String fontSize;

    @SerializedName("font_family")
    @Expose
    public String fontFamily;

    /**
     * Zero when the JSON omits align.
     */
    @SerializedName("align")
    @Expose
    public int align;

    @SerializedName("bold")
    @Expose
    public String bold;

    @Override
    public String toString() {
        return "PrintStringLineModel{" +
                "string='" + string +
                "fontSize='" + fontSize +
                "fontFamily='" + fontFamily +
                "align='" + align +
                "bold='" + bold +
                '}';
    }
}
