/*
 * Shows and edits the signed-in user's profile, kept in a Firebase Realtime Database node under
 * "msuser" and keyed by the user's msalId. When the view is created, the stored profile is read
 * once. If it exists, it is applied to currentUser, copied into the newProfile draft and shown in
 * the fields. If not, the draft is seeded from the signed-in user and written back without a
 * toast. Each field watcher copies its text into newProfile and rechecks Submit, which is enabled
 * only while the privacy checkbox is ticked and the draft differs from currentUser.
 */
package android.com.atlascopco.fragment

import android.com.atlascopco.R
import android.com.atlascopco.activity.FRAGMENTS
import android.com.atlascopco.model.MsalUser
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ProfileFragment : BaseFragment() {

    private var etName: EditText? = null
    private var etEmail: EditText? = null
    private var etPhone: EditText? = null
    private var etCountry: EditText? = null
    private var etAddress: EditText? = null
    private var etCompany: EditText? = null
    private var cbTandC: CheckBox? = null
    private var bSubmit: Button? = null
    /**
     * Root reference, set in refreshData; submitData dereferences it, so refreshData must run
     * first, as onCreateView ensures.
     */
    private var mDatabase: DatabaseReference? = null
    /**
     * Last saved state, compared against newProfile to decide whether there are unsaved edits.
     */
    lateinit var currentUser: MsalUser
    /**
     * Draft that the field watchers write into and submitData saves.
     */
    internal var newProfile = MsalUser()
    private val FIREBASE_PATH = "msuser"

    override fun getFragmentType(): FRAGMENTS {
        return FRAGMENTS.PROFILE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        currentUser = atlasApp.msalUser

        // refreshData only registers a listener; its answer arrives later, after initUI has bound
        // the fields that updateUI and enableSubmit touch.
        refreshData()
        initUI(view)

        return view
    }

    protected fun initUI(v: View) {
        etName = v.findViewById(R.id.etName)
        etEmail = v.findViewById(R.id.etEmail)
        cbTandC = v.findViewById(R.id.cbTandC)
        etPhone = v.findViewById(R.id.etPhone)
        etCompany = v.findViewById(R.id.etCompany)
        etCountry = v.findViewById(R.id.etCountry)
        etAddress = v.findViewById(R.id.etAddress)
        bSubmit = v.findViewById(R.id.bSubmit)
        // Email is shown but has no watcher, so edits to it never reach newProfile.
        etEmail!!.setText(currentUser.email)

        v.findViewById<TextView>(R.id.tTop).text = getString(R.string.Profile)
        v.findViewById<ImageView>(R.id.iTop).setImageResource(R.drawable.profile_top)
        v.findViewById<LinearLayout>(R.id.searchLayout).visibility = View.GONE

        val tcString = "I have read and accepted the <a href='https://www.vendor.example/en-au/legal-notice' > privacy policy</a>"
        // fromHtml turns the anchor into a link span, and the movement method on the next line
        // lets taps on it open the link.
        cbTandC!!.text = Html.fromHtml(tcString)
        cbTandC!!.movementMethod = LinkMovementMethod.getInstance()

        // Submit stays disabled until enableSubmit finds a ticked box and a changed draft.
        bSubmit!!.isEnabled = false
        cbTandC!!.setOnCheckedChangeListener { button, isChecked -> enableSubmit() }
        etName!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            // For example, typing "Ann" stores "Ann" as newProfile.username; if currentUser's name
            // differs and the box is ticked, Submit turns on.
            override fun afterTextChanged(editable: Editable) {
                newProfile.username = editable.toString()
                enableSubmit()
            }
        })
        etAddress!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                newProfile.address = editable.toString()
                enableSubmit()
            }
        })
        etCompany!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                newProfile.company = editable.toString()
                enableSubmit()
            }
        })
        etCountry!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                newProfile.country = editable.toString()
                enableSubmit()
            }
        })
        etPhone!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                newProfile.phone = editable.toString()
                enableSubmit()
            }
        })
        // Not silent, so a toast reports the outcome.
        bSubmit!!.setOnClickListener { v -> submitData(false) }

    }

    /**
     * silent suppresses only the result toast; the loading indicator and field refresh happen
     * either way.
     */
    private fun submitData(silent:Boolean) {
        mainActivity.showLoading()

        // Only this user's child node is overwritten.
        mDatabase!!.child(FIREBASE_PATH).child(currentUser.msalId).setValue(newProfile)
                .addOnCompleteListener { task ->

                    // A failed save leaves currentUser as stored, so the edits stay to be submitted again.
                    if (task.isSuccessful)
                        currentUser.update(newProfile)
                    // The screen may have been left before the answer came.
                    if (!isAdded) return@addOnCompleteListener
                    // The setText calls trigger the watchers. Once newProfile equals currentUser,
                    // they disable Submit again.
                    updateUI()
                    mainActivity.dismissLoading()
                    if(!silent)
                        // On failure the exception's message is shown, and it may be null.
                        Toast.makeText(context, if (task.isSuccessful) "Saved" else task.exception?.message, Toast.LENGTH_SHORT).show()
                }
    }

    /**
     * Reads this user's node once, with no live listener, so later remote changes are not picked
     * up while the screen is open.
     */
    private fun refreshData() {
        mainActivity.showLoading()
        val firebaseDatabase = FirebaseDatabase.getInstance()
        mDatabase = firebaseDatabase.reference
        mDatabase!!.child(FIREBASE_PATH).child(currentUser.msalId).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The screen may have been left before the answer came.
                if (!isAdded) return
                // Maps the snapshot onto MsalUser; the result is null when the node does not
                // exist.
                val firebaseProfile = dataSnapshot.getValue<MsalUser>(MsalUser::class.java)
                if (firebaseProfile != null) {
                    // The id is not stored with the profile, so the signed-in user's id is kept.
                    firebaseProfile.msalId = currentUser.msalId
                    currentUser.update(firebaseProfile)
                    // The draft starts equal to currentUser, so Submit begins disabled.
                    newProfile.update(currentUser)
                    updateUI()
                    mainActivity.dismissLoading()
                } else {

                    // no stored profile yet: seed it from the signed-in user and save it silently
                    newProfile.update(currentUser)
                    // No dismissLoading here, because submitData hides the loading indicator when
                    // the write completes.
                    submitData(true)

                }

                // Runs in both branches. In the seeding branch the write is still pending, so this
                // compares the draft with currentUser before any update.
                enableSubmit()
            }

            // On a cancelled read the fields keep their current contents and no message is shown.
            override fun onCancelled(databaseError: DatabaseError) {
                if (!isAdded) return
                mainActivity.dismissLoading()
            }
        })
    }

    /**
     * Each setText fires that field's watcher, which writes the same text back into newProfile and
     * calls enableSubmit.
     */
    private fun updateUI() {
        etName!!.setText(newProfile.username)
        etPhone!!.setText(newProfile.phone)
        etCompany!!.setText(newProfile.company)
        etCountry!!.setText(newProfile.country)
        etAddress!!.setText(newProfile.address)
    }

    private fun enableSubmit() {

        // Relies on MsalUser.equals to spot unsaved edits; unticking the box always disables
        // Submit.
        if (cbTandC!!.isChecked && !newProfile.equals(currentUser)) {
            //if profile != new
            bSubmit!!.isEnabled = true
            bSubmit!!.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        } else {
            bSubmit!!.setBackgroundColor(resources.getColor(R.color.grey_list_line))
            bSubmit!!.isEnabled = false
        }
    }

    /**
     * Fixed title text, separate from the R.string.Profile header set in initUI.
     */
    override fun getTitle(): String {
        return "Profile"
    }

    companion object {

        fun newInstance(): ProfileFragment {
            return ProfileFragment()
        }
    }
}
