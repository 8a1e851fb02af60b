/*
 * Robolectric tests of chat: the chat screen, the chats list, push handling and the new-match
 * dialog, run against the local backend and FirebaseDatabase. Helpers seed conversations in the
 * database layout the app reads, read values back through single-value listeners, and turn
 * RecyclerView cells into strings such as "me: Hello" or "Carl: *Hello?", so assertions compare
 * plain lists. Most steps drive the main looper through waitUntil, idle or pass, because the app's
 * database and network callbacks land there.
 */
package com.jalnotro.loveplace

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.*
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.database.*
import com.google.firebase.messaging.RemoteMessage
import com.jalnotro.loveplace.activities.*
import com.jalnotro.loveplace.adapters.ChatsRecyclerAdapter
import com.jalnotro.loveplace.fragments.chats.detail.ChatDetailViewModel
import com.jalnotro.loveplace.fragments.chats.utils.*
import com.jalnotro.loveplace.fragments.newmatch.NewMatchFragment
import com.jalnotro.loveplace.fragments.notifications.NotificationsFragment
import com.jalnotro.loveplace.fragments.userlist.UsersListFragment
import com.jalnotro.loveplace.fragments.userprofile.ProfileFragment
import com.jalnotro.loveplace.interfaces.ChatsRecyclerListener
import com.jalnotro.loveplace.objects.*
import com.jalnotro.loveplace.services.FCMMessasingService
import com.jalnotro.lovewebservices.WsClient
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.MAN
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.time.*
import java.util.Date
import javax.imageio.ImageIO

/** Chat screen, chats list, pushes and new match. */
class ChatTest : AppTest() {

    /**
     * Getters, so every use calls getInstance again instead of keeping a reference taken when the
     * test object was built.
     */
    private val db get() = FirebaseDatabase.getInstance().reference
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    /**
     * In seconds, as the stored message timestamps are (the send test checks this). JUnit builds a
     * new test object per test, so now - 100 always means 100 seconds before that test started.
     */
    private val now = System.currentTimeMillis() / 1000

    /** Anna, signed in as MainActivity leaves her (AuthManager.currentUser too). */
    private fun me() = uid("Anna").also {
        signIn(it)
        // A second signin call, this time keeping the result, fills currentUser for screens opened
        // without MainActivity.
        AuthManager.currentUser = WsClient.webServices.signin(hashMapOf("firebaseId" to it)).blockingFirst().result
    }

    /** A man born in 1990, with a 7x5 profile picture. */
    private fun man(name: String) = uid(name).also {
        // The 1990 birthday gives the age in the chat title: the current year minus 1990.
        store.signUp(it, name, MAN, 1, LocalDate.of(1990, 1, 1))
        // The uploaded PNG is 7 pixels wide, and hasPicture looks for that width, so a width-7
        // bitmap proves this photo was loaded.
        store.addPhoto(it, ByteArrayOutputStream().also { png -> ImageIO.write(BufferedImage(7, 5, 1), "png", png) }.toByteArray(), "image/png")
    }

    /**
     * isRead starts false, so opening the chat has something to mark as read.
     */
    private fun message(from: String, to: String, text: String, ts: Long) = mapOf("type" to "text", "content" to text,
        "fromID" to from, "toID" to to, "timestamp" to ts, "isRead" to false)

    /** A conversation laid out as the app writes it; messages are (sender, text, seconds), in push order. */
    private fun seed(a: String, b: String, vararg messages: Triple<String, String, Long>): String {
        // push() creates a key without writing anything. That key names the conversation node that
        // both users' entries point to.
        val loc = db.child("conversations").push().key!!
        // The receiver is always the other party. Push order sets key order, not the timestamps,
        // so a test can seed messages out of time order.
        for ((from, text, ts) in messages) db.child("conversations/$loc").push().setValue(message(from, if (from == a) b else a, text, ts))
        // Both users get the same location, so the conversation can be found from either side.
        db.child("users/$a/conversations/$b/location").setValue(loc)
        db.child("users/$b/conversations/$a/location").setValue(loc)
        return loc
    }

    private fun read(path: String): Any? {
        // got[1] records that the callback ran, so a missing path (value null) still ends the
        // wait. onCancelled leaves it unset, so a refused read ends in waitUntil's timeout.
        val got = arrayOfNulls<Any>(2)
        db.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { got[0] = snapshot.value; got[1] = true }
            override fun onCancelled(error: DatabaseError) {}
        })
        waitUntil { got[1] != null }
        return got[0]
    }

    /**
     * The cast throws if the conversation doesn't exist. Keys are dropped, and the order is
     * whatever the map gives.
     */
    private fun messages(loc: String) = (read("conversations/$loc") as Map<*, *>).values.map { it as Map<*, *> }

    /** The cells in adapter order, after a layout pass (and Picasso's 200 ms batching). */
    private fun cells(list: RecyclerView): List<View> {
        // pass(50) first runs looper tasks due within 50 ms. Only attached children are listed,
        // then sorted by adapter position, because RecyclerView may hold them in another order.
        pass(50)
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { list.getChildAdapterPosition(it) }
    }

    /**
     * Unlike idle(), idleFor moves the looper clock forward, so tasks posted with a delay come
     * due.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun text(cell: View, id: Int) = cell.findViewById<TextView>(id).text.toString()

    private fun shown(chat: Activity) = cells(chat.findViewById(R.id.messagesRecyclerView)).map {
        // when(View.VISIBLE) picks the first branch whose card is visible: the block notice, then
        // the sender card, else the received text. A sent "Hello" gives "me: Hello".
        when (View.VISIBLE) {
            it.findViewById<View>(R.id.chatBlockCard).visibility -> "block"
            it.findViewById<View>(R.id.chatSenderCard).visibility -> "me: " + text(it, R.id.chatSenderLabel)
            else -> text(it, R.id.chatReceiverLabel)
        }
    }

    /** "name: last message", with "*" for an unread row (bold on grey). */
    private fun rows(main: Activity) = cells(main.findViewById(R.id.chatsRecyclerView)).map {
        // Unread only when both the bold subtitle and the grey background match. The cast throws
        // if the row background is not a ColorDrawable.
        val unread = it.findViewById<TextView>(R.id.userItem_subtitle).typeface.style == Typeface.BOLD && (it.background as ColorDrawable).color == 0xffefefef.toInt()
        text(it, R.id.userItem_title) + ": " + (if (unread) "*" else "") + text(it, R.id.userItem_subtitle)
    }

    /**
     * Width 7 identifies the photo man() uploads; a placeholder or a missing drawable gives false.
     */
    private fun hasPicture(image: ImageView) = (image.drawable as? BitmapDrawable)?.bitmap?.width == 7

    /**
     * setup() runs create, start, resume and makes the activity visible; userId names the partner.
     */
    private fun openChat(with: String) = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("userId", with)).setup()

    private fun started(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also {
        // Returns only once MainActivity has put a fragment into fragmentContainer.
        waitUntil { shownIn(it.get()) != null }
    }

    private fun shownIn(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    /** A push as the push host hands it to the app's service. */
    private fun push(type: String, sender: String) = Robolectric.setupService(FCMMessasingService::class.java)
        .onMessageReceived(RemoteMessage(mapOf("type" to type, "sender" to sender), RemoteMessage.Notification("T $type", "B $type")))

    /** The intent of the one notification posted since the last call. */
    private fun posted() = shadowOf(notifications).allNotifications.singleOrNull()
        .let { notifications.cancelAll(); it?.let { n -> shadowOf(n.contentIntent).savedIntent } }

    /** The latest started activity of [type] (Robolectric lists them newest first). */
    private fun startedOf(type: Class<*>) = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == type.name }

    /**
     * The chat screen shows messages in time order and marks only the partner's messages read. It
     * enables Send only for real text, sends with a push to the partner, reacts to a block, and
     * serves both menu items.
     */
    @Test
    fun chatScreenMarksReadSendsBlocksAndOffersProfileAndReport() {
        val anna = me()
        val bob = man("Bob")
        // Seeded in push order as Bob -100, Bob -300, Anna -200; the screen must order them by
        // time: Hi, Hello, How are you?
        val loc = seed(anna, bob, Triple(bob, "How are you?", now - 100), Triple(bob, "Hi", now - 300), Triple(anna, "Hello", now - 200))
        val chat = openChat(bob).get()
        waitUntil { chat.title == "Bob, ${LocalDate.now().year - 1990}" && shown(chat).size == 3 }
        assertEquals(listOf("Hi", "me: Hello", "How are you?"), shown(chat))
        waitUntil { messages(loc).filter { it["fromID"] == bob }.all { it["isRead"] == true } }
        // Anna's own message must stay unread; opening the chat marks only received messages.
        assertEquals(false, messages(loc).single { it["fromID"] == anna }["isRead"])

        val field = chat.findViewById<EditText>(R.id.messagesField)
        val send = chat.findViewById<View>(R.id.messagesSendButton)
        // Whitespace-only text keeps Send disabled.
        field.setText("  ")
        assertFalse(send.isEnabled)
        field.setText("Fine")
        assertTrue(send.isEnabled)
        send.performClick()
        // Sending adds the cell and asks the backend to push to Bob; store.pushesFor records that
        // request with sender id, sender name and text.
        waitUntil { shown(chat).size == 4 && store.pushesFor(bob).isNotEmpty() }
        assertEquals("me: Fine", shown(chat).last())
        assertEquals(listOf(anna, "Anna", "Fine"), store.pushesFor(bob).single().let { listOf(it.fromId, it.title, it.text) })
        // The new timestamp is in seconds, between the test's start and now.
        assertTrue(messages(loc).single { it["content"] == "Fine" }["timestamp"] as Long in now..System.currentTimeMillis() / 1000)
        assertFalse(field.text.isNotEmpty() || send.isEnabled)
        // A block made outside the screen still reaches it: the field turns disabled and a block
        // cell appears.
        MessageOperations.blockUser(bob)
        waitUntil { !field.isEnabled && "block" in shown(chat) }

        shadowOf(chat).clickMenuItem(R.id.profileReport)
        idle()
        // The report dialog is tagged blockUser in the child manager of the chat's only fragment.
        assertNotNull(chat.supportFragmentManager.fragments.single().childFragmentManager.findFragmentByTag("blockUser"))
        // test() subscribes before the click, so the emitted id is caught; profileGo also finishes
        // the chat.
        val profiles = AuthManager.profileToGo.test()
        shadowOf(chat).clickMenuItem(R.id.profileGo)
        profiles.assertValue(bob)
        assertTrue(chat.isFinishing)
    }

    /**
     * With no conversation yet, the first message must create one node that both users point to.
     */
    @Test
    fun firstMessageCreatesTheConversationForBoth() {
        val anna = me()
        val bob = man("Bob")
        val chat = openChat(bob).get()
        chat.findViewById<EditText>(R.id.messagesField).setText("Hi Bob")
        chat.findViewById<View>(R.id.messagesSendButton).performClick()
        waitUntil { shown(chat) == listOf("me: Hi Bob") }
        // Both entries must name the same location, or each side would see a different
        // conversation.
        assertEquals(read("users/$anna/conversations/$bob/location"), read("users/$bob/conversations/$anna/location"))
    }

    /**
     * The chats list leaves out blocked conversations, puts the newest first, marks unread
     * received rows, loads pictures and opens a chat on tap.
     */
    @Test
    fun chatsListNewestFirstUnblockedUnreadBoldAndOpensChat() {
        val anna = me()
        // Three men, each with the 7-pixel photo.
        val (bob, carl, dan) = listOf("Bob", "Carl", "Dan").map(::man)
        seed(anna, bob, Triple(bob, "Hey", now - 300), Triple(anna, "Hi Bob", now - 100))
        val carlChat = seed(anna, carl, Triple(carl, "Hello?", now - 200))
        seed(anna, dan, Triple(dan, "Hey", now - 400))
        // Dan's conversation is blocked, so it must not appear in the list.
        MessageOperations.blockUser(dan)
        val main = started().get()
        // Calls the navigation handler directly, with the nav_chats item from the drawer menu.
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_chats))
        pass(300)
        // Bob at -100 comes before Carl at -200. Bob's row has no star although its last message,
        // sent by Anna, has isRead false; Carl's received message is starred.
        waitUntil { rows(main) == listOf("Bob: Hi Bob", "Carl: *Hello?") }
        val list = main.findViewById<RecyclerView>(R.id.chatsRecyclerView)
        waitUntil { cells(list).all { hasPicture(it.findViewById(R.id.userItem_image)) } }
        // The right-hand date is the last message's time in milliseconds (seconds × 1000), shown
        // in the default short date-and-time format.
        val date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date((now - 100) * 1000))
        assertEquals(date, text(cells(list)[0], R.id.userItem_rightDate))

        db.child("conversations/$carlChat").push().setValue(message(carl, anna, "Still there?", now))
        // A new message from Carl, timed now, moves his row to the top with the new text, still
        // unread.
        waitUntil { rows(main) == listOf("Carl: *Still there?", "Bob: Hi Bob") }
        cells(list)[0].performClick()
        // Tapping the top row starts ChatActivity with Carl's id.
        assertEquals(carl, startedOf(ChatActivity::class.java).getStringExtra("userId"))
    }

    /**
     * After recreation with the report dialog open, the chat still loads Bob's messages; once the
     * screen is destroyed, new messages no longer reach its model.
     */
    @Test
    fun recreatedChatAndReportDialogKeepTheirUserAndAClosedChatStopsListening() {
        val anna = me()
        val bob = man("Bob")
        val loc = seed(anna, bob, Triple(bob, "Hi", now))
        val screen = openChat(bob)
        // The report dialog is open when the activity is recreated.
        shadowOf(screen.get()).clickMenuItem(R.id.profileReport)
        idle()
        val chat = screen.recreate().get()
        waitUntil { shown(chat) == listOf("Hi") }
        // The model is fetched before destroy so its LiveData can be read afterwards.
        val model = ViewModelProviders.of(chat.supportFragmentManager.fragments.single()).get(ChatDetailViewModel::class.java)
        screen.pause().stop().destroy()
        db.child("conversations/$loc").push().setValue(message(bob, anna, "Later", now + 1))
        idle()
        // The message written after destroy must not arrive, so messages still holds only "Hi".
        assertEquals(listOf("Hi"), model.messages.value!!.map { it.content })
    }

    /**
     * ChatsManager is process-wide, so a new sign-in must start from an empty list, and later
     * writes to the earlier user's conversation must not bring it back.
     */
    @Test
    fun anotherUsersSessionShowsNoneOfTheFormerUsersChats() {
        val anna = me()
        val loc = seed(anna, man("Bob"), Triple(anna, "Hi", now))
        started()
        waitUntil { ChatsManager.conversations.value?.size == 1 }
        signIn(uid("Carl"), "Carl", MAN)
        started()
        // Carl's fresh MainActivity must show none of Anna's conversations right away.
        assertEquals(0, ChatsManager.conversations.value!!.size)
        db.child("conversations/$loc").push().setValue(message(anna, "x", "Still there?", now + 1))
        idle()
        // A write to Anna's conversation after the switch must not reappear in Carl's list.
        assertEquals(0, ChatsManager.conversations.value!!.size)
    }

    /**
     * Checks ChatsManager's filtering and order directly, and that a reused row holder loses the
     * unread style.
     */
    @Test
    fun conversationOrderAndRecycledRowStyle() {
        fun chat(from: String, ts: Long, text: String = "") = Conversation(null, Message(from, null, text, true, "text", ts, null))
        // Input: a at 1, b at 3 blocked, c at 2, and one conversation with no message. b is
        // dropped for its ConversationBlocked text, c then a follow newest first, and the
        // conversation without a message goes last.
        ChatsManager.onConversationsDownloaded(listOf(chat("a", 1), chat("b", 3, "ConversationBlocked"), chat("c", 2), Conversation(null, null)), null)
        assertEquals(listOf("c", "a", null), ChatsManager.conversations.value!!.map { it.lastMessage?.fromId })
        // A null download gives an empty list, not null.
        ChatsManager.onConversationsDownloaded(null, null)
        assertTrue(ChatsManager.conversations.value!!.isEmpty())

        val adapter = ChatsRecyclerAdapter(app, object : ChatsRecyclerListener { override fun onConversationSelected(conversation: Conversation) {} })
        val cell = adapter.createViewHolder(FrameLayout(app), 0)
        // The same holder is bound unread, then read; the subtitle must return to normal rather
        // than stay bold from the earlier binding.
        for (read in listOf(false, true)) {
            adapter.conversations = listOf(chat("a", 1).also { it.lastMessage!!.isRead = read })
            adapter.bindViewHolder(cell, 0)
        }
        assertEquals(Typeface.NORMAL, cell.itemView.findViewById<TextView>(R.id.userItem_subtitle).typeface.style)
    }

    /**
     * Each push type posts one notification that opens MainActivity, and MainActivity routes chat,
     * like and match pushes to their screens.
     */
    @Test
    fun pushesPostNotificationsAndMainActivityRoutesThem() {
        signIn(uid("Anna"))
        val bob = man("Bob")
        for (type in listOf("chat", "hit", "visit", "like")) {
            push(type, bob)
            val intent = posted()!!
            assertEquals(MainActivity::class.java.name, intent.component!!.className)
            // The intent carries type and sender from the push data, and body and title from its
            // notification.
            assertEquals(listOf(type, bob, "B $type", "T $type"), listOf("type", "sender", "body", "title").map { intent.getStringExtra(it) })
        }
        push("chat", bob)
        started(posted())
        // A chat push intent given to a starting MainActivity goes on to start ChatActivity for
        // the sender.
        assertEquals(bob, startedOf(ChatActivity::class.java).getStringExtra("userId"))
        push("like", bob)
        val main = started().apply { newIntent(posted()) }
        idle()
        // A like intent delivered to a running MainActivity shows NotificationsFragment.
        assertTrue(shownIn(main.get()) is NotificationsFragment)

        push("match", bob)
        // A match push posts no notification; it starts MainActivity instead, and handing that
        // intent on shows the newMatch dialog for Bob.
        assertNull(posted())
        main.newIntent(startedOf(MainActivity::class.java))
        idle()
        assertEquals(bob, (main.get().supportFragmentManager.findFragmentByTag("newMatch") as NewMatchFragment).firebaseId)
    }

    @Test
    fun chatPushOfTheOpenChatIsDropped() {
        signIn(uid("Anna"))
        val bob = man("Bob")
        val chat = openChat(bob)
        // While Bob's chat is open, only chat pushes from Bob are dropped. Carl's chat push and
        // Bob's hit push still post, and after the chat is destroyed Bob's pushes post again.
        push("chat", bob)
        assertNull(posted())
        push("chat", man("Carl"))
        assertNotNull(posted())
        push("hit", bob)
        assertNotNull(posted())
        chat.destroy()
        push("chat", bob)
        assertNotNull(posted())
    }

    /**
     * The new-match dialog shows the partner's picture. Chat opens the partner's profile once,
     * however often it is tapped, and Dismiss only closes the dialog.
     */
    @Test
    fun newMatchShowsPartnerAndChatOpensProfileOnce() {
        signIn(uid("Anna"))
        val bob = man("Bob")
        val main = started().get()
        // Each call shows a fresh NewMatchFragment for Bob and returns its view after the looper
        // has run.
        val open = { NewMatchFragment.newInstance(bob).also { it.show(main.supportFragmentManager, "newMatch"); idle() }.requireView() }
        val dialog = open()
        // pass(50) inside the wait moves the clock forward every round, so the picture load can
        // finish.
        waitUntil { pass(50); hasPicture(dialog.findViewById(R.id.newMatchImage)) }
        dialog.findViewById<Button>(R.id.newMatchChat).performClick()
        idle()
        assertNull(main.supportFragmentManager.findFragmentByTag("newMatch"))
        assertTrue(shownIn(main) is UsersListFragment)
        pass(1000)
        // Chat closes the dialog and switches to the users list, then about a second later opens
        // Bob's profile.
        waitUntil { shownIn(main) is ProfileFragment && AuthManager.visibleProfile == bob }

        open().findViewById<Button>(R.id.newMatchChat).performClick()
        pass(1000)
        // A second Chat tap must not stack another profile, so the back stack stays at one entry.
        assertEquals(1, main.supportFragmentManager.backStackEntryCount)
        open().findViewById<Button>(R.id.newMatchDismiss).performClick()
        idle()
        // Dismiss closes the dialog without opening anything.
        assertNull(main.supportFragmentManager.findFragmentByTag("newMatch"))
    }
}
