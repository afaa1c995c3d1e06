package ro.alroto.restaurant.UI.Login

interface LoginView {

    /**
     * error is a string resource id.
     */
    fun setEmailError(error: Int)
    fun setPasswordError(error: Int)
    fun showProgress()
    fun hideProgress()

    /**
     * A null message shows the generic error.
     */
    fun showError(message: String?)
    fun navigateToMain()
}
