/*
 * Shared string names for the API's JSON fields, its multipart parts and the two values of the
 * response type field; they match the @SerializedName keys on the model classes and the part names
 * in EcmService.
 */
package ro.alroto.restaurant.APIService;

public interface HttpConstants {

    /**
     * ResponseModel.isSuccess compares the type field against this case-sensitively.
     */
    String SUCCESS_RESPONSE = "success";
    String ERROR_RESPONSE = "error";

    String ECM_KEY_PARAM = "ecm_key";
    String MESSAGE_PARAM = "message";
    String USER_TOKEN_PARAM = "user_token";
    String TYPE_PARAM = "type";
    String KEYS_COUNT_PARAM = "keys_count";
    String TIMER_PARAM = "timer";

    String RESTAURANT_PARAM = "restaurant";
    String LOGO_PARAM = "logo";
    String NAME_PARAM = "name";
    String ADDRESS_PARAM = "address";
    String ORDERS_PARAM = "orders";
    String RESULT_PARAM = "result";
    String EMAIL_PARAM = "email";
    String KEY_PARAM = "key";
    String PRINT_LINES_PARAM = "printLines";
    String STRING_PARAM = "string";
    String FONT_SIZE_PARAM = "font_size";
    String FONT_FAMILY_PARAM = "font_family";
    String ALIGN_PARAM = "align";
    String BOLD_PARAM = "bold";
    String PASSWORD_PARAM = "password";
    String ECM_KEYS_PARAM = "ecm_keys";
}
