/*
 * Final registration step: it collects a phone number as area code plus number, adds it to the
 * User passed in by the previous screen and sends the registration through Api. Both text fields
 * use this activity as their TextWatcher, so every edit re-checks whether the go button is
 * enabled. When the response carries a non-empty token, the user is stored in App.user and
 * MainActivity replaces this screen. Otherwise the server message is shown as a toast.
 */
package de.belsarex.sleepapp.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.api.Api
import de.belsarex.sleepapp.databinding.ActivityPhoneBinding
import de.belsarex.sleepapp.model.User
import de.belsarex.sleepapp.ui.main.MainActivity
import de.belsarex.sleepapp.utils.NetworkHelper
import de.belsarex.sleepapp.utils.getAlertDialogInstance
import de.belsarex.sleepapp.utils.string
import de.belsarex.sleepapp.utils.start
import de.belsarex.sleepapp.utils.stop
import java.util.Locale

class PhoneActivity : AppCompatActivity(), TextWatcher {

    private val binding by lazy { ActivityPhoneBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        loadingAlert = getAlertDialogInstance()

        binding.numberEditText.addTextChangedListener(this)
        binding.areaCodeEditText.addTextChangedListener(this)

        // Devices with a French default language get +33 prefilled as the area code; the
        // comparison ignores case.
        if (Locale.getDefault().language.equals("fr", true)) {
            binding.areaCodeEditText.setText("+33")
        }

        // Without a User extra, onCreate stops here and the go button gets no click handler.
        val user = intent.getSerializableExtra("INTENT_USER") as? User ?: return

        binding.goButton.setOnClickListener {

            if (!NetworkHelper.isNetworkAvailable()) {
                NetworkHelper.noNetwork(binding.container,this)
                return@setOnClickListener
            }
            loadingAlert.start()

            // Plain concatenation with no separator: "+33" and "612345678" give "+33612345678".
            user.phone = binding.areaCodeEditText.string + binding.numberEditText.string
            App.log(user.phone)

            loadingAlert.start()
            Api().sendRegistration(user) { success, result, message ->
                loadingAlert.stop()
                // result.token can be read without ?. because the check before it smart-casts
                // result to non-null. aid is copied only when the response contains one; otherwise
                // the User keeps its previous aid.
                if (success && result?.token != null && result.token.length > 0) {
                    user.token = result.token
                    result.aid?.let {
                        user.aid = it
                    }
                    App.user = user
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                } else {
                    App.toast(message ?: "unknown error")
                }
            }
        }
        binding.infoText.setOnClickListener {
        }
    }

    lateinit var loadingAlert: AlertDialog

    private fun setNextButtonState() {
        // The button is enabled only when the number has at least six characters and an area code
        // is present; five characters or fewer keep it disabled.
        binding.goButton.isEnabled = !(binding.numberEditText.text.toString().length <= 5 || binding.areaCodeEditText.text.isNullOrEmpty())
    }

    override fun afterTextChanged(p0: Editable?) {

    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        setNextButtonState()
    }
}
