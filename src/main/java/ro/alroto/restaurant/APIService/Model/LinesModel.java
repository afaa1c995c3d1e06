/*
 * Gson model for a list of print lines read from the printLines JSON key, with a toString for
 * logging.
 */
package ro.alroto.restaurant.APIService.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LinesModel {

    @SerializedName("printLines")
    @Expose
    public List<PrintStringLineModel> lines;

    @Override
    public String toString() {
        return "LinesModel{" +
                "lines='" + lines +
                '}';
    }
}
