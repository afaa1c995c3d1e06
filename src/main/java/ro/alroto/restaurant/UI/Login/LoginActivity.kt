/*
 * Runs the login screen: it reads the email and password fields, passes them to a
 * LoginPresenterImpl for validation, and reacts to the presenter's callbacks by showing field
 * errors, progress, API errors or moving to the main screen. Old field errors are cleared before
 * each attempt, and the presenter is told in onDestroy.
 */
package ro.alroto.restaurant.UI.Login

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import ro.alroto.restaurant.Helper.SharedPreferencesHelper.INSTANCE as SharedPreferencesHelper
import ro.alroto.restaurant.R
import ro.alroto.restaurant.UI.BaseActivity
import ro.alroto.restaurant.UI.MainActivity
import ro.alroto.restaurant.databinding.ActivityLoginBinding

class LoginActivity : BaseActivity(), LoginView {

    private var binding: ActivityLoginBinding? = null
    private var presenter: LoginPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        binding = DataBindingUtil.setContentView(this, R.layout.activity_login)
        super.onCreate(savedInstanceState)

        binding?.password?.setOnEditorActionListener(TextView.OnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_SEND || id == resources.getInteger(R.integer.login)) {
                attemptLogin()
                return@OnEditorActionListener true
            }
            false
        })

        binding?.loginButton?.setOnClickListener {
            attemptLogin()
        }

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowHomeEnabled(false)
        }

        presenter = LoginPresenterImpl(this)
    }

    private fun attemptLogin() {
        // Clears both errors first, so a message from an earlier attempt does not stay visible
        // when the presenter now reports only one error or none.
        binding?.emailTextInputLayout?.error = null
        binding?.passwordTextInputLayout?.error = null

        // Either value is null if the binding or the field's text is missing, and it is passed on
        // unchanged.
        val email = binding?.email?.text?.toString()
        val password = binding?.password?.text?.toString()

        presenter?.validateCredentials(email, password)
    }

    /**
     * The error is a string resource id that is resolved to text here.
     */
    override fun setEmailError(error: Int) {
        binding?.emailTextInputLayout?.error = getString(error)
    }

    override fun setPasswordError(error: Int) {
        binding?.passwordTextInputLayout?.error = getString(error)
    }

    override fun showProgress() {
        showProgress(true)
    }

    override fun hideProgress() {
        showProgress(false)
    }

    override fun showError(message: String?) {
        hideSoftKeyboard()
        handleApiError(message)
    }

    override fun navigateToMain() {
        hideSoftKeyboard()
        // Moves to MainActivity only when the stored selected restaurant has a non-null userToken.
        // Otherwise this call only hides the keyboard.
        if (SharedPreferencesHelper.getSelectedRestaurant()?.userToken != null) {
            upToActivity(MainActivity::class.java)
        }
    }

    override fun onDestroy() {
        presenter?.onDestroy()
        super.onDestroy()
    }

    companion object {

        private val TAG = LoginActivity::class.java.simpleName
    }

}
