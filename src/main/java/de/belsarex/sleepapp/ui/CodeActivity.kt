/*
 * Takes an access code from the user, picks the backend from its first letter and sends it to the
 * server. A reply with a non-empty mid becomes a new User. If the reply carries a dsgvo URL, that
 * page opens first and the flow continues only when it returns RESULT_OK. goOn then opens the main
 * screen for known members or registration for everyone else, and closes this screen.
 */
package de.belsarex.sleepapp.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.R
import de.belsarex.sleepapp.api.Api
import de.belsarex.sleepapp.api.ApiInterface
import de.belsarex.sleepapp.databinding.ActivityCodeBinding
import de.belsarex.sleepapp.model.User
import de.belsarex.sleepapp.ui.main.MainActivity
import de.belsarex.sleepapp.utils.NetworkHelper
import de.belsarex.sleepapp.utils.getAlertDialogInstance
import de.belsarex.sleepapp.utils.start
import de.belsarex.sleepapp.utils.stop
import kotlin.LazyThreadSafetyMode

class CodeActivity : AppCompatActivity(), TextWatcher {

    private val binding by lazy(LazyThreadSafetyMode.NONE) { ActivityCodeBinding.inflate(layoutInflater) }

    lateinit var loadingAlert: AlertDialog

    /**
     * Kept from the last successful reply because goOn reads it, possibly later, after the dsgvo
     * page returns.
     */
    internal var dto: ApiInterface.UserIDsDTO? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        loadingAlert = getAlertDialogInstance()
        binding.codeEditText.addTextChangedListener(this)
        binding.goButton.setOnClickListener {
            if (!NetworkHelper.isNetworkAvailable()) {
                NetworkHelper.noNetwork(binding.container, this)
                return@setOnClickListener
            }
            // Trimmed here, although the button state counts the untrimmed text, so a short code
            // padded with spaces can still be sent.
            val code = binding.codeEditText.text.toString().trim()

            // The first letter of the access code selects the backend server
            if (code.startsWith("N")) App.baseUrl = "https://server-n.example/"
            else if (code.startsWith("C")) App.baseUrl = "https://server-c.example/"
            else if (code.startsWith("D")) App.baseUrl = "https://server-d.example/"
            else {
                // Any other first letter, lowercase included, stops here and sends no request.
                App.toast(getString(R.string.invalid_code))
                return@setOnClickListener
            }

            loadingAlert.start()
            Api().sendAccessCode(code) { success, dto, message ->
                loadingAlert.stop()

                val mid = dto?.mid
                // A reply that reports success but has a null or empty mid is handled as a failure
                // and shows the message.
                if (success && dto != null && mid != null && mid.isNotEmpty()) {

                    this.dto = dto

                    val newUser = User()
                    newUser.mid = dto.mid
                    newUser.accesscode = code
                    newUser.refaid = dto.refaid

                    if (dto.dsgvo != null) {
                        val intent = Intent(this@CodeActivity, WebActivity::class.java)
                        intent.putExtra("INTENT_URL", dto.dsgvo)
                        dsgvoResultLauncher.launch(intent)
                        // Held until the dsgvo result arrives. Setting it after launch works
                        // because the result callback runs later.
                        user = newUser
                    } else {
                        goOn(newUser)
                    }

                } else {
                    App.toast(message ?: "unknown error")
                }

            }
        }

    }

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * as the Activity Result API requires. Any result other than RESULT_OK leaves the user on this
     * screen.
     */
    internal val dsgvoResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    )
    { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            user?.let {
                goOn(it)
            }
        }
    }

    internal var user: User? = null

    internal fun goOn(newUser: User) {
        val ids = dto
        val intent: Intent
        // Only member == 1 with both token and aid present counts as a logged-in user; a member
        // without them still goes to registration.
        if (ids != null && ids.member != null && ids.member == 1) {
            if (ids.token != null && ids.aid != null) {

                newUser.token = ids.token
                newUser.aid = ids.aid
                App.user = newUser

                intent = Intent(this, MainActivity::class.java)
            } else {
                intent = Intent(this, RegisterActivity::class.java)
                // The user travels in the intent, which works because User is Serializable.
                intent.putExtra(INTENT_USER, newUser)
            }
        } else {
            intent = Intent(this, RegisterActivity::class.java)
            intent.putExtra(INTENT_USER, newUser)
        }
        startActivity(intent)
        // Removes this screen from the back stack, so Back does not return to code entry.
        finish()
    }

    private fun setNextButtonState() {
        // Enables the button from six characters up, for example "N12345", counting spaces as
        // well.
        binding.goButton.isEnabled = binding.codeEditText.text.toString().length > 5
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        setNextButtonState()
    }

    override fun afterTextChanged(s: Editable?) {}

    companion object {
        const val INTENT_USER = "INTENT_USER"
    }
}
