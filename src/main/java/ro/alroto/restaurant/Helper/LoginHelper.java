/*
 * Local format checks for login input.
 */
package ro.alroto.restaurant.Helper;

import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum LoginHelper {
    INSTANCE;

    public boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public boolean isValidPassword(String password) {
        // Accepts 3 to 20 characters, each a letter, a digit or one of . @ # $ % ! ^ &, so a space
        // fails it.
        Matcher matcher = Pattern.compile("[0-9a-zA-Z.@#$%!^&]{3,20}").matcher(password);
        return matcher.matches();
    }
}
