/*
 * First registration step: it fills last name, first name and e-mail into the User received from
 * the intent and hands that User on to PhoneActivity. It then finishes itself, so going back skips
 * this form. All three fields report their edits to this activity, which re-checks them and
 * enables the go button.
 */
package de.belsarex.sleepapp.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import de.belsarex.sleepapp.databinding.ActivityRegisterBinding
import de.belsarex.sleepapp.model.User
import de.belsarex.sleepapp.utils.getAlertDialogInstance

class RegisterActivity : AppCompatActivity(), TextWatcher {
    private val binding by lazy { ActivityRegisterBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        loadingAlert = getAlertDialogInstance()

        binding.nameEditText.addTextChangedListener(this)
        binding.vornameEditText.addTextChangedListener(this)
        binding.emailEditText.addTextChangedListener(this)

        // A missing User extra returns early, and the go button never gets a click handler.
        val user = intent.getSerializableExtra("INTENT_USER") as? User ?: return

        binding.goButton.setOnClickListener {
            // Values are trimmed before being stored, while setNextButtonState checks the
            // untrimmed text. A field containing only spaces therefore enables the button and is
            // stored as an empty string.
            val lastname = binding.nameEditText.text.trim().toString()
            val firstname = binding.vornameEditText.text.trim().toString()
            val email = binding.emailEditText.text.trim().toString()

            user.firstname = firstname
            user.lastname = lastname
            user.email = email

            startActivity(
                Intent(this, PhoneActivity::class.java)
                    .putExtra("INTENT_USER", user)
            )

            finish()
        }
    }

    lateinit var loadingAlert: AlertDialog

    private fun setNextButtonState() {
        binding.goButton.isEnabled = !(binding.nameEditText.text.isEmpty() || binding.vornameEditText.text.isEmpty() || !binding.emailEditText.text.isEmail())
    }

    private fun Editable?.isEmail(): Boolean = !TextUtils.isEmpty(this) && this?.contains(".") == true && this.contains("@")

    override fun afterTextChanged(p0: Editable?) {

    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        setNextButtonState()
    }
}
