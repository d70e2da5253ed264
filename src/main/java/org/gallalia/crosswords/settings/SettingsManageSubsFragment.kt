/*
 * Lets the user choose which enabled crossword providers to subscribe to, showing them in a list
 * grouped under daily, weekly and biweekly headers. onCreate builds one Subscription per enabled
 * provider in a SparseArray keyed by provider id, and the inner adapter flattens those same
 * objects into header and subscription rows. onResume pulls checked state, last-played dates and
 * stored sessions into those objects, and onPause writes the checked ids and sessions back. A row
 * tap either toggles the subscription or, for providers needing authentication, starts a sign-in
 * activity whose result is applied and saved in onActivityResult.
 */
package org.gallalia.crosswords.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.database.ext.getNullableLong
import app.database.ext.optQuery
import app.date.asDate
import app.inject.ViewInjector.InjectView
import app.inject.injectView
import app.preference.ext.edit
import app.preference.ext.put
import app.snackbar.ext.showResource
import app.util.toList
import app.view.ext.collapse
import app.view.ext.collapseIfEmpty
import app.view.ext.expandIf
import app.view.ext.inflate
import com.google.android.material.snackbar.Snackbar
import java.io.IOException
import org.gallalia.crosswords.CrosswordLookup
import org.gallalia.crosswords.CrosswordStorage
import org.gallalia.crosswords.R
import org.gallalia.crosswords.Settings
import org.gallalia.crosswords.analytics.CrashlyticsLogger
import org.gallalia.crosswords.authenticator.Authenticator
import org.gallalia.crosswords.kext.createAuthenticator
import org.gallalia.crosswords.kext.getSessionFile
import org.gallalia.crosswords.kext.requiresAuth
import org.gallalia.crosswords.objects.Provider
import ui.dialog.bundleOf
import ui.dialog.put
import ui.dialog.getStringSafe

class SettingsManageSubsFragment : SharedPrefsFragment() {

    /**
     * viewType 0 marks a header and 1 a subscription, matching the branches in onCreateViewHolder;
     * id is returned by getItemId and used by notifySubscriptionChanged.
     */
    abstract class ListItem(val id: Int,
                            val viewType: Int)

    @InjectView(layoutId = R.id.recycler_view)
    private lateinit var recyclerView: RecyclerView

    private val adapter = SubscriptionAdapter()
    /**
     * Filled once in onCreate; the adapter's items and the onActivityResult lookup share these
     * same Subscription objects, so a change made through one is seen by the other.
     */
    private val subscriptions = SparseArray<Subscription>()

    /**
     * Set equality, so stored order does not matter; with nothing stored and nothing checked, both
     * sets are empty and no load or save happens.
     */
    private val hasChangedSubscriptions: Boolean
        get() {
            val prefSubs = Settings.getSubscriptions()
            val adapterSubs = adapter.subscribedIds
            return prefSubs != adapterSubs
        }

    /**
     * Overwrites each subscription's checked state from the stored ids, so any unsaved toggles are
     * lost; subscriptions whose session cannot be loaded are flagged for sign-in.
     */
    private fun loadFromPreferences() {
        Log.v(TAG, "loadFromPreferences")

        val prefSubs = Settings.getSubscriptions()
        var signInNeeded: Subscription? = null

        subscriptions.toList().forEach { subscription ->
            subscription.subscribed = prefSubs.contains(subscription.id)

            // The label lets the no-date case leave only this block, so session loading below
            // still runs for the same subscription.
            run queryLastPlayed@{
                CrosswordStorage.database.apply {
                    // Reads at most one row (limit "1") for this provider; no row leaves
                    // lastPlayed null.
                    val selection = "_id=${subscription.provider.id}"
                    optQuery("Subscriptions", arrayOf("lastPlayed"),
                            selection, null, null, null, null, "1").use { cursor ->
                        val lastPlayed = if (cursor.moveToNext())
                            cursor.getNullableLong(0) else null
                        val date = lastPlayed?.asDate()

                        // No playing date has been saved so far
                        if (date == null) {
                            subscription.lastPlayedText = null
                            return@queryLastPlayed
                        }

                        subscription.lastPlayedText = getStringSafe(R.string.last_play_date_f,
                                date.format(CrosswordLookup.dateFormat))
                    }
                }
            }

            // Only checked subscriptions with an authenticator try to restore a session; unchecked
            // ones keep whatever session they already hold.
            if (subscription.subscribed && subscription.authenticator != null) {
                // If the subscription is checked and
                // it requires authentication, load session data

                val session = try {
                    subscription.authenticator!!
                            .loadSession(subscription.provider.getSessionFile())
                } catch (e: NullPointerException) {
                    CrashlyticsLogger.logException(e)
                    null
                } catch (e: IOException) {
                    CrashlyticsLogger.logException(e)
                    null
                }

                if (session != null) {
                    // Session successfully deserialized -- we're good!
                    subscription.session = session
                } else {
                    subscription.signInRequired = true
                    signInNeeded = subscription
                }
            }
        }

        // If several sessions fail, signInNeeded holds the last one in iteration order, so the
        // snackbar's action signs in only that provider.
        signInNeeded?.apply {
            showResource(recyclerView, R.string.session_has_expired_please_sign_in_again,
                    Snackbar.LENGTH_INDEFINITE) { setAction(R.string.sign_in) {
                // Only sign in if it is still required
                if (provider.requiresAuth() && signInRequired)
                    startSignIn(this@apply)
            }}
        }

        // Every row may have changed, so the whole list is rebound.
        adapter.notifyDataSetChanged()
    }

    private fun saveToPreferences() {
        Log.v(TAG, "saveToPreferences")

        // Save the IDs of the currently subscribed providers
        val str = adapter.subscribedIds.joinToString(",")
        preferences.edit { put("subscriptions", str) }

        // Save session data for the providers that have it
        var saveErrors = false
        // A failing file does not stop the rest; all failures collapse into one snackbar after the
        // loop.
        subscriptions.toList().filter { it.subscribed }.forEach { value ->
            try {
                value.session?.save(value.provider.getSessionFile())
            } catch (e: IOException) {
                CrashlyticsLogger.logException(e)
                saveErrors = true
            }
        }
        if (saveErrors) {
            showResource(recyclerView, R.string.unable_to_save_changes_for_one_or_more_accounts,
                        Snackbar.LENGTH_INDEFINITE, DismissSnackbarAction)
        }
    }

    private fun startSignIn(subscription: Subscription) {
        // Does nothing when the fragment is not attached.
        val context = context ?: return
        val intent = subscription.authenticator!!.createLoginIntent(context).apply {
            putExtra("extra.userData", bundleOf {
                // The id round-trips through the login activity and comes back in
                // "result.userData", where onActivityResult uses it to find this subscription.
                put("subId", subscription.id)
            })
            putExtra("extra.trackName",
                    subscription.provider.name.replace(Regex("\\W"), ""))
            putExtra("extra.providerId", subscription.provider.id)
        }
        startActivityForResult(intent, CODE_SIGN_IN)
    }

    override fun onPause() {
        super.onPause()
        // Writes only when the checked set differs from what is stored, so leaving the screen
        // keeps the user's choices.
        if (hasChangedSubscriptions) {
            saveToPreferences()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs for a first display with stored subscriptions, or when the stored set no longer
        // matches the list.
        if (hasChangedSubscriptions) {
            loadFromPreferences()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only a successful sign-in is handled; on cancel the subscription stays unchecked,
            // because onSubscriptionClicked did not toggle it before starting sign-in.
            CODE_SIGN_IN -> when (resultCode) {
                Activity.RESULT_OK -> {
                    val userData = data!!.getBundleExtra("result.userData")
                    // A missing bundle falls back to key 0, which finds nothing unless a provider
                    // has id 0.
                    val subscription = subscriptions[userData?.getInt("subId") ?: 0]
                    if (subscription != null && subscription.provider.requiresAuth()) {
                        subscription.signInRequired = false
                        subscription.subscribed = true
                        subscription.session = data.getParcelableExtra("result.sessionData")
                        // Saving here makes the stored set match the list, so the following
                        // onResume does not reload and overwrite the new session.
                        saveToPreferences()

                        adapter.notifySubscriptionChanged(subscription.id)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only enabled providers get rows; the item list is built once here, from this map.
        CrosswordLookup.providerList.forEach { provider ->
            if (provider.isEnabled)
                subscriptions.put(provider.id,
                        Subscription(provider))
        }

        adapter.buildItems()
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = container!!.inflate(R.layout.fragment_settings_manage_subs)
        view.injectView(this)

        with(recyclerView) {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@SettingsManageSubsFragment.context,
                    LinearLayoutManager.VERTICAL, false)
            // Qualified because inside with(recyclerView) a bare adapter would name the
            // RecyclerView's own property.
            adapter = this@SettingsManageSubsFragment.adapter
        }

        return view
    }

    /**
     * Its id is the title string resource, not a provider id.
     */
    private class HeaderItem(val titleResId: Int) : ListItem(titleResId, 0)

    class Subscription(val provider: Provider) : ListItem(provider.id, 1) {
        /**
         * Created once per provider; null means the provider has no authentication step, which
         * skips session loading.
         */
        val authenticator = provider.createAuthenticator()
        var subscribed = false
        var signInRequired = false
        var lastPlayedText: String? = null
        var session: Authenticator.Session? = null
    }

    private class HeaderViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView =
                itemView.findViewById(android.R.id.title)

        fun bind(header: HeaderItem) {
            titleView.setText(header.titleResId)
        }
    }

    class SubscriptionViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
        @InjectView(layoutId = android.R.id.title)
        private lateinit var titleView: TextView

        @InjectView(layoutId = android.R.id.summary)
        private lateinit var summaryView: TextView

        @InjectView(layoutId = R.id.last_played)
        private lateinit var lastPlayedView: TextView

        @InjectView(layoutId = R.id.checkbox)
        private lateinit var checkBox: CheckBox

        @InjectView(layoutId = R.id.icon)
        private lateinit var iconView: ImageView

        @InjectView(layoutId = R.id.options)
        lateinit var optionsView: View

        init { itemView.injectView(this) }

        fun bind(sub: Subscription) {
            titleView.text = sub.provider.name
            summaryView.text = sub.provider.description
            checkBox.isChecked = sub.subscribed

            // The last-played line shows only while subscribed and collapses when there is no
            // text.
            lastPlayedView.text = sub.takeIf { it.subscribed }?.lastPlayedText
            lastPlayedView.collapseIfEmpty()

            optionsView.collapse()
            iconView.setImageResource(R.drawable.ic_sync_problem_black)
            // The sync-problem icon appears only for an authenticating provider whose sign-in is
            // still pending.
            iconView.expandIf(sub.provider.requiresAuth() && sub.signInRequired)
        }
    }

    object NameComparator : Comparator<Subscription> {
        override fun compare(o1: Subscription, o2: Subscription): Int {
            // Plain String ordering, so it is case-sensitive.
            return compareValues(o1.provider.name, o2.provider.name)
        }
    }

    inner class SubscriptionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val items = mutableListOf<ListItem>()

        /**
         * Recomputed on each call from the SparseArray rather than from items.
         */
        val subscribedIds: Set<Int>
            get() = subscriptions.toList()
                    .filter { it.subscribed }.map { it.id }.toSet()

        fun buildItems() {
            items.clear()

            // A frequency with no providers gets no header, and providers whose frequency is not
            // in FREQUENCIES get no row at all.
            FREQUENCIES.forEachIndexed { i, frequency ->
                val subs = subscriptions.toList().filter { it.provider.frequency == frequency }
                if (subs.isNotEmpty()) {
                    items.add(HeaderItem(FREQUENCY_TITLES[i]))
                    items.addAll(subs.sortedWith(NameComparator))
                }
            }
        }

        fun notifySubscriptionChanged(id: Int) {
            // -1 means no row has that id, so nothing is refreshed.
            items.indexOfFirst { it.id == id }.also {
                if (it != -1)
                    notifyItemChanged(it)
            }
        }

        fun onSubscriptionClicked(position: Int) {
            val subscription = items[position] as? Subscription
            if (subscription != null) {
                // Checking an authenticating provider goes through sign-in instead of toggling;
                // the checkbox turns on only when onActivityResult succeeds.
                if (subscription.provider.requiresAuth() && !subscription.subscribed) {
                    startSignIn(subscription)
                } else {
                    subscription.subscribed = !subscription.subscribed
                    // Unchecking clears the sign-in flag, so the warning icon and the snackbar
                    // action no longer apply.
                    if (!subscription.subscribed)
                        subscription.signInRequired = false
                    notifyItemChanged(position)
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemId(position: Int): Long {
            return items[position].id.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].viewType
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is SubscriptionViewHolder -> holder.bind(items[position] as Subscription)
                is HeaderViewHolder -> holder.bind(items[position] as HeaderItem)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                0 -> HeaderViewHolder(parent.inflate(R.layout.template_preference_header))
                1 -> SubscriptionViewHolder(parent.inflate(
                            R.layout.template_preference_sub)).apply {

                        itemView.setOnClickListener {
                            // adapterPosition is read at click time, so the row stays correct
                            // after other rows change.
                            onSubscriptionClicked(adapterPosition)
                        }
                        // The options view consumes its own taps so they do not toggle the row.
                        optionsView.setOnClickListener(NoOpClickListener)
                    }

                else -> throw RuntimeException("Invalid view type: $viewType")
            }
        }
    }

    companion object {
        private val TAG = SettingsManageSubsFragment::class.java.simpleName

        private const val CODE_SIGN_IN = 1

        /**
         * Parallel to FREQUENCY_TITLES: buildItems uses index i in both, so the two arrays must
         * keep the same length and order.
         */
        private val FREQUENCIES = arrayOf("daily", "weekly", "biweekly")
        private val FREQUENCY_TITLES = intArrayOf(R.string.updated_daily,
                R.string.updated_weekly, R.string.updated_biweekly)

        private object DismissSnackbarAction : (Snackbar) -> Unit {
            override fun invoke(snackbar: Snackbar) {
                // The empty handler only provides a button; the snackbar closes itself when its
                // action is tapped.
                snackbar.setAction(R.string.dismiss) {}
            }
        }

        private object NoOpClickListener : View.OnClickListener {
            override fun onClick(v: View) {}
        }
    }
}
