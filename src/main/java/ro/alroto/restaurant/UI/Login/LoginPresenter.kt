/*
 * Login screen contract: check and send credentials, then detach the view when destroyed.
 */
package ro.alroto.restaurant.UI.Login

interface LoginPresenter {

    fun validateCredentials(email: String?, password: String?)
    fun onDestroy()
}
