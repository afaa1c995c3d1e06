/*
 * Base Gson model holding the type and message fields shared by the reply models that extend it.
 */
package ro.alroto.restaurant.APIService.Model;

import android.os.Build;
import android.text.Html;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ro.alroto.restaurant.APIService.HttpConstants;

public class ResponseModel {

    @SerializedName("type")
    @Expose
    private String type;

    @SerializedName("message")
    @Expose
    protected String message;

    /**
     * A missing type gives false; otherwise only an exact match counts, so "Success" is a failure.
     */
    public Boolean isSuccess() {
        if (type == null) {
            return false;
        }

        return type.equals(HttpConstants.SUCCESS_RESPONSE);
    }

    /**
     * Lets models built locally, not parsed from a reply, pass isSuccess.
     */
    public void forceSuccess() {
        type = HttpConstants.SUCCESS_RESPONSE;
    }

    public String getMessage() {
        if (message == null) {
            return null;
        }

        // Html.fromHtml strips tags and decodes entities, so "<b>a &amp; b</b>" comes back as "a &
        // b"; below API 24 the older overload is used.
        String htmlDecodedMessage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            htmlDecodedMessage = String.valueOf(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
        } else {
            htmlDecodedMessage = String.valueOf(Html.fromHtml(message));
        }

        return htmlDecodedMessage;
    }

    @Override
    public String toString() {
        return "ResponseModel{" +
                "type='" + type + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
