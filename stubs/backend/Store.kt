// Replacement for the app's backend, used by the start command and the tests: the in-memory data
// and the rules of every endpoint. BackendServer parses the HTTP requests and calls these methods;
// tests in the same JVM can call them directly to seed users, positions, travels and likes.
package stubs.backend

import java.time.Clock
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.util.UUID

/** Credits a new user starts with. */
const val START_CREDITS = 10
/** Youngest age a new user looks for. */
const val DEFAULT_MIN_AGE = 18
/** Oldest age a new user looks for. */
const val DEFAULT_MAX_AGE = 99
/** Search radius, in km, of a new user. */
const val DEFAULT_MAX_KM = 100
/** Credits a hit (a like with notification, or super like) costs. */
const val HIT_PRICE = 1
/** Credits unlocking premium costs. */
const val PREMIUM_PRICE = 10
/** Credits earned by watching an ad. */
const val AD_REWARD = 1
/** Name of the session cookie set by signin. */
const val SESSION_COOKIE = "SESSION"

/** Sex codes: 1 = man, 2 = woman. */
const val MAN = 1
const val WOMAN = 2

// Messages of the failed answers (success false).
const val MUST_SIGNUP = "MUST_SIGNUP"
const val NOT_AUTHENTICATED = "NOT_AUTHENTICATED"
const val ALREADY_REGISTERED = "ALREADY_REGISTERED"
const val INVALID_PARAMETERS = "INVALID_PARAMETERS"
const val USER_NOT_FOUND = "USER_NOT_FOUND"
const val PHOTO_NOT_FOUND = "PHOTO_NOT_FOUND"
const val TRAVEL_NOT_FOUND = "TRAVEL_NOT_FOUND"
const val INVALID_DATES = "INVALID_DATES"
const val INSUFFICIENT_CREDITS = "INSUFFICIENT_CREDITS"
const val ALREADY_LIKED = "ALREADY_LIKED"
const val ALREADY_HIT = "ALREADY_HIT"
const val BLOCKED = "BLOCKED"

/**
 * A refused request; its message is sent back as the response message with success false.
 */
class StoreException(message: String) : Exception(message)

class User(val id: Int, val firebaseId: String, var firstName: String, var sex: Int,
           var sexOrientation: Int, var birthday: LocalDate, var language: String) {
    var lastName: String? = null
    var email: String? = null
    var credits = START_CREDITS
    var minimumAgePreferred = DEFAULT_MIN_AGE
    var maximumAgePreferred = DEFAULT_MAX_AGE
    var maximumKilometers = DEFAULT_MAX_KM
    var notificationsPrivacy = false
    var lastLatitude: Double? = null
    var lastLongitude: Double? = null
    var bannerEnabled = true
    var rewardedVideoEnabled = true
    var premium = false

    // Profile
    var bio: String? = null
    var eyesColor = 0
    var hairColor = 0
    var hairSize = 0
    var currentJob: String? = null
    var lastStudy: String? = null
    var smoker = false
    var drinking = false
    var hobby: String? = null

    val hasPosition: Boolean get() = lastLatitude != null && lastLongitude != null
}

class Photo(val id: Int, val ownerId: String, val photoName: String, val bytes: ByteArray,
            val contentType: String, var profilePicture: Boolean)

class Travel(val id: Int, val ownerId: String, var start: LocalDate, var end: LocalDate,
             var latitude: Double, var longitude: Double, var comments: String) {
    fun covers(date: LocalDate) = !date.isBefore(start) && !date.isAfter(end)
    fun overlaps(other: Travel) = !start.isAfter(other.end) && !end.isBefore(other.start)
}

/** A like from sender to receiver; hit true for a super like. */
class Like(val id: Int, val senderId: String, val receiverId: String, val hit: Boolean, val date: LocalDateTime)

class Visit(val id: Int, val visitorId: String, val visitedId: String, val date: LocalDateTime)

class Block(val blockerId: String, val blockedId: String, val reason: String, val date: LocalDateTime)

/** A push notification that would have been sent to user `to`. */
class Push(val fromId: String, val to: String, val title: String, val text: String, val date: LocalDateTime)

class Deletion(val firebaseId: String, val reason: String, val date: LocalDateTime)

/** Same fields as the app's DeleteReason. */
class Reason(val reason: String, val localizedReason: String)

/** One entry of the hits, likes, matches and visits lists; userId is the other user's firebaseId. */
class Notification(val id: Int, val sentDate: LocalDateTime, val type: String, val userId: String,
                   val userName: String, val canShow: Boolean)

/** A user's profile as seen by another user (or by himself). */
class ProfileView(val user: User, val photos: List<Photo>, val travels: List<Travel>,
                  val canLike: Boolean, val canSuperLike: Boolean, val canChat: Boolean)

/**
 * Every method is synchronized, so the server threads and a test can use the same store.
 * Methods taking the acting user's firebaseId throw StoreException(USER_NOT_FOUND) when it is
 * unknown.
 */
class Store(var clock: Clock = Clock.systemDefaultZone()) {

    private val users = LinkedHashMap<String, User>()
    private val sessions = HashMap<String, String>()
    private val photos = ArrayList<Photo>()
    private val travels = LinkedHashMap<Int, Travel>()
    private val likes = ArrayList<Like>()
    private val visits = ArrayList<Visit>()
    private val blocks = ArrayList<Block>()
    private val _pushes = ArrayList<Push>()
    private val _deletions = ArrayList<Deletion>()
    private var lastUserId = 0
    private var lastPhotoId = 0
    private var lastTravelId = 0
    private var lastEventId = 0

    private fun now() = LocalDateTime.now(clock)
    private fun today() = LocalDate.now(clock)

    // Users and sessions

    @Synchronized
    fun signUp(firebaseId: String, firstName: String, sex: Int, sexOrientation: Int,
               birthday: LocalDate, language: String = "en"): User {
        if (firebaseId.isBlank() || firstName.isBlank() || sex !in MAN..WOMAN || sexOrientation !in 1..3)
            throw StoreException(INVALID_PARAMETERS)
        if (users.containsKey(firebaseId)) throw StoreException(ALREADY_REGISTERED)
        val user = User(++lastUserId, firebaseId, firstName, sex, sexOrientation, birthday, language)
        users[firebaseId] = user
        return user
    }

    /** Opens a session for a known user and returns its token, or null when the id is unknown (refused when blank). */
    @Synchronized
    fun signIn(firebaseId: String, language: String? = null): String? {
        if (firebaseId.isBlank()) throw StoreException(INVALID_PARAMETERS)
        val user = users[firebaseId] ?: return null
        if (!language.isNullOrBlank()) user.language = language
        val token = UUID.randomUUID().toString()
        sessions[token] = firebaseId
        return token
    }

    /** The user of a session token, or null when the token is unknown or its user was deleted. */
    @Synchronized
    fun sessionUser(token: String?): User? = sessions[token]?.let { users[it] }

    @Synchronized
    fun user(firebaseId: String): User? = users[firebaseId]

    @Synchronized
    fun allUsers(): List<User> = ArrayList(users.values)

    private fun requireUser(firebaseId: String) = users[firebaseId] ?: throw StoreException(USER_NOT_FOUND)

    @Synchronized
    fun setPosition(firebaseId: String, lat: Double, lng: Double) {
        val user = requireUser(firebaseId)
        user.lastLatitude = lat
        user.lastLongitude = lng
    }

    @Synchronized
    fun deleteAccount(firebaseId: String, reason: String) {
        requireUser(firebaseId)
        users.remove(firebaseId)
        sessions.values.removeAll { it == firebaseId }
        photos.removeAll { it.ownerId == firebaseId }
        travels.values.removeAll { it.ownerId == firebaseId }
        likes.removeAll { it.senderId == firebaseId || it.receiverId == firebaseId }
        visits.removeAll { it.visitorId == firebaseId || it.visitedId == firebaseId }
        blocks.removeAll { it.blockerId == firebaseId || it.blockedId == firebaseId }
        _pushes.removeAll { it.to == firebaseId }
        _deletions.add(Deletion(firebaseId, reason, now()))
    }

    @Synchronized
    fun deletions(): List<Deletion> = ArrayList(_deletions)

    // Profile and preferences

    /** Null arguments leave the value as it is. */
    @Synchronized
    fun updateProfile(firebaseId: String, bio: String? = null, eyesColor: Int? = null, hairColor: Int? = null,
                      hairSize: Int? = null, smoker: Boolean? = null, drinking: Boolean? = null,
                      currentJob: String? = null, lastStudy: String? = null, hobby: String? = null) {
        val user = requireUser(firebaseId)
        bio?.let { user.bio = it }
        eyesColor?.let { user.eyesColor = it }
        hairColor?.let { user.hairColor = it }
        hairSize?.let { user.hairSize = it }
        smoker?.let { user.smoker = it }
        drinking?.let { user.drinking = it }
        currentJob?.let { user.currentJob = it }
        lastStudy?.let { user.lastStudy = it }
        hobby?.let { user.hobby = it }
    }

    /** Null arguments leave the value as it is. */
    @Synchronized
    fun updatePreferences(firebaseId: String, sexOrientation: Int? = null, minimumAgePreferred: Int? = null,
                          maximumAgePreferred: Int? = null, maximumKilometers: Int? = null) {
        val user = requireUser(firebaseId)
        val minAge = minimumAgePreferred ?: user.minimumAgePreferred
        val maxAge = maximumAgePreferred ?: user.maximumAgePreferred
        val km = maximumKilometers ?: user.maximumKilometers
        val orientation = sexOrientation ?: user.sexOrientation
        if (orientation !in 1..3 || minAge > maxAge || km < 0) throw StoreException(INVALID_PARAMETERS)
        user.sexOrientation = orientation
        user.minimumAgePreferred = minAge
        user.maximumAgePreferred = maxAge
        user.maximumKilometers = km
    }

    @Synchronized
    fun setPrivacy(firebaseId: String, notificationsPrivacy: Boolean) {
        requireUser(firebaseId).notificationsPrivacy = notificationsPrivacy
    }

    @Synchronized
    fun profile(viewerId: String, firebaseId: String): ProfileView {
        val viewer = requireUser(viewerId)
        val user = requireUser(firebaseId)
        val other = viewer !== user
        val blocked = isBlocked(viewerId, firebaseId)
        return ProfileView(user, photosOf(firebaseId), futureTravels(firebaseId),
            canLike = other && !blocked && !likedAtAll(viewerId, firebaseId),
            canSuperLike = other && !blocked && !hasLiked(viewerId, firebaseId, hit = true) && viewer.credits >= HIT_PRICE,
            canChat = other && !blocked && isMatch(viewerId, firebaseId))
    }

    @Synchronized
    fun visit(visitorId: String, visitedId: String) {
        requireUser(visitorId)
        requireUser(visitedId)
        if (visitorId != visitedId) visits.add(Visit(++lastEventId, visitorId, visitedId, now()))
    }

    // Photos

    /** Stores a photo under a new name; the owner's first photo becomes the profile picture. */
    @Synchronized
    fun addPhoto(firebaseId: String, bytes: ByteArray, contentType: String = "image/jpeg"): Photo {
        requireUser(firebaseId)
        val id = ++lastPhotoId
        val name = "photo$id-" + UUID.randomUUID().toString().substring(0, 8)
        val photo = Photo(id, firebaseId, name, bytes, contentType, photos.none { it.ownerId == firebaseId })
        photos.add(photo)
        return photo
    }

    @Synchronized
    fun photosOf(firebaseId: String): List<Photo> = photos.filter { it.ownerId == firebaseId }

    @Synchronized
    fun photo(photoName: String): Photo? = photos.firstOrNull { it.photoName == photoName }

    @Synchronized
    fun profilePicture(firebaseId: String): Photo? = photos.firstOrNull { it.ownerId == firebaseId && it.profilePicture }

    private fun ownPhoto(firebaseId: String, photoName: String) =
        photos.firstOrNull { it.ownerId == firebaseId && it.photoName == photoName } ?: throw StoreException(PHOTO_NOT_FOUND)

    @Synchronized
    fun makeProfilePhoto(firebaseId: String, photoName: String) {
        requireUser(firebaseId)
        val photo = ownPhoto(firebaseId, photoName)
        photosOf(firebaseId).forEach { it.profilePicture = it === photo }
    }

    /** Deleting the profile picture moves it to the owner's first remaining photo, if any. */
    @Synchronized
    fun deletePhoto(firebaseId: String, photoName: String) {
        requireUser(firebaseId)
        val photo = ownPhoto(firebaseId, photoName)
        photos.remove(photo)
        if (photo.profilePicture) photosOf(firebaseId).firstOrNull()?.profilePicture = true
    }

    // Likes, hits, visits and blocks

    private fun hasLiked(senderId: String, receiverId: String, hit: Boolean) =
        likes.any { it.senderId == senderId && it.receiverId == receiverId && it.hit == hit }

    private fun likedAtAll(senderId: String, receiverId: String) =
        likes.any { it.senderId == senderId && it.receiverId == receiverId }

    /** Two users match when each has liked (or hit) the other. */
    @Synchronized
    fun isMatch(a: String, b: String) = likedAtAll(a, b) && likedAtAll(b, a)

    @Synchronized
    fun isBlocked(a: String, b: String) =
        blocks.any { (it.blockerId == a && it.blockedId == b) || (it.blockerId == b && it.blockedId == a) }

    /**
     * A like, or with hit true a hit (a super like) that costs HIT_PRICE credits. A hit counts as a
     * like too: a like is refused after a like or a hit, a hit after a hit.
     */
    @Synchronized
    fun like(senderId: String, receiverId: String, hit: Boolean = false): Like {
        val sender = requireUser(senderId)
        requireUser(receiverId)
        if (senderId == receiverId) throw StoreException(INVALID_PARAMETERS)
        if (isBlocked(senderId, receiverId)) throw StoreException(BLOCKED)
        if (hit && hasLiked(senderId, receiverId, true)) throw StoreException(ALREADY_HIT)
        if (!hit && likedAtAll(senderId, receiverId)) throw StoreException(ALREADY_LIKED)
        if (hit) {
            if (sender.credits < HIT_PRICE) throw StoreException(INSUFFICIENT_CREDITS)
            sender.credits -= HIT_PRICE
        }
        val like = Like(++lastEventId, senderId, receiverId, hit, now())
        likes.add(like)
        return like
    }

    @Synchronized
    fun block(blockerId: String, blockedId: String, reason: String = "") {
        requireUser(blockerId)
        requireUser(blockedId)
        if (blockerId == blockedId) throw StoreException(INVALID_PARAMETERS)
        if (!blocks.any { it.blockerId == blockerId && it.blockedId == blockedId })
            blocks.add(Block(blockerId, blockedId, reason, now()))
    }

    private fun newestFirst(list: List<Notification>) =
        list.sortedWith(compareByDescending<Notification> { it.sentDate }.thenByDescending { it.id })

    private fun notification(id: Int, date: LocalDateTime, type: String, other: String, canShow: Boolean) =
        Notification(id, date, type, other, users[other]?.firstName ?: "", canShow)

    /** Likes received, not blocked; shown only to premium users. */
    @Synchronized
    fun likesOf(firebaseId: String): List<Notification> {
        val me = requireUser(firebaseId)
        return newestFirst(likes.filter { it.receiverId == firebaseId && !it.hit && !isBlocked(firebaseId, it.senderId) }
            .map { notification(it.id, it.date, "like", it.senderId, me.premium) })
    }

    @Synchronized
    fun hitsOf(firebaseId: String): List<Notification> {
        requireUser(firebaseId)
        return newestFirst(likes.filter { it.receiverId == firebaseId && it.hit && !isBlocked(firebaseId, it.senderId) }
            .map { notification(it.id, it.date, "hit", it.senderId, true) })
    }

    /** One entry per matched user, dated by the like that completed the match. */
    @Synchronized
    fun matchesOf(firebaseId: String): List<Notification> {
        requireUser(firebaseId)
        return newestFirst(users.keys.filter { it != firebaseId && isMatch(firebaseId, it) && !isBlocked(firebaseId, it) }
            .map { other ->
                val mine = likes.first { it.senderId == firebaseId && it.receiverId == other }
                val theirs = likes.first { it.senderId == other && it.receiverId == firebaseId }
                val last = if (mine.id > theirs.id) mine else theirs
                notification(last.id, last.date, "match", other, true)
            })
    }

    /** Visits received, leaving out visitors with notificationsPrivacy on; shown only to premium users. */
    @Synchronized
    fun visitsOf(firebaseId: String): List<Notification> {
        val me = requireUser(firebaseId)
        return newestFirst(visits.filter {
            it.visitedId == firebaseId && users[it.visitorId]?.notificationsPrivacy == false && !isBlocked(firebaseId, it.visitorId)
        }.map { notification(it.id, it.date, "visit", it.visitorId, me.premium) })
    }

    // Lists of users

    /** The sex a user looks for: orientation 1 = the opposite sex, 2 = men, 3 = women. */
    fun wantedSex(user: User) = when (user.sexOrientation) {
        2 -> MAN
        3 -> WOMAN
        else -> if (user.sex == MAN) WOMAN else MAN
    }

    fun suit(a: User, b: User) = wantedSex(a) == b.sex && wantedSex(b) == a.sex

    /** Age in completed years. */
    fun age(user: User): Int = Period.between(user.birthday, today()).years

    /** Users other than me, suited by orientation, within my age range and not blocked either way. */
    private fun candidates(me: User) = users.values.filter {
        it !== me && suit(me, it) && age(it) in me.minimumAgePreferred..me.maximumAgePreferred &&
            !isBlocked(me.firebaseId, it.firebaseId)
    }

    /** Stores my position and lists the candidates whose position is within my km, nearest first. */
    @Synchronized
    fun nearbyUsers(firebaseId: String, lat: Double, lng: Double): List<User> {
        val me = requireUser(firebaseId)
        setPosition(firebaseId, lat, lng)
        return candidates(me).filter { it.hasPosition }
            .map { it to distanceKm(lat, lng, it.lastLatitude!!, it.lastLongitude!!) }
            .filter { it.second <= me.maximumKilometers }
            .sortedBy { it.second }.map { it.first }
    }

    /** Candidates with a travel covering the date whose place is within my km of (lat, lng), nearest first. */
    @Synchronized
    fun nearbyFutureUsers(firebaseId: String, lat: Double, lng: Double, date: LocalDate): List<User> {
        val me = requireUser(firebaseId)
        return nearestByTravel(me, lat, lng) { it.covers(date) }
    }

    /**
     * For my travel: showTravelers false lists the candidates whose position is within my km of
     * its place; true lists the candidates with a travel within my km of it whose dates overlap.
     */
    @Synchronized
    fun usersByTravel(firebaseId: String, travelId: Int, showTravelers: Boolean): List<User> {
        val me = requireUser(firebaseId)
        val travel = ownTravel(firebaseId, travelId)
        if (showTravelers) return nearestByTravel(me, travel.latitude, travel.longitude) { it.overlaps(travel) }
        return candidates(me).filter { it.hasPosition }
            .map { it to distanceKm(travel.latitude, travel.longitude, it.lastLatitude!!, it.lastLongitude!!) }
            .filter { it.second <= me.maximumKilometers }
            .sortedBy { it.second }.map { it.first }
    }

    private fun nearestByTravel(me: User, lat: Double, lng: Double, accept: (Travel) -> Boolean): List<User> {
        return candidates(me).mapNotNull { user ->
            travels.values.filter { it.ownerId == user.firebaseId && accept(it) }
                .map { distanceKm(lat, lng, it.latitude, it.longitude) }
                .filter { it <= me.maximumKilometers }
                .minOrNull()?.let { user to it }
        }.sortedBy { it.second }.map { it.first }
    }

    // Travels

    @Synchronized
    fun registerTravel(firebaseId: String, start: LocalDate, end: LocalDate, lat: Double, lng: Double,
                       comments: String = ""): Travel {
        requireUser(firebaseId)
        if (start.isAfter(end)) throw StoreException(INVALID_DATES)
        val travel = Travel(++lastTravelId, firebaseId, start, end, lat, lng, comments)
        travels[travel.id] = travel
        return travel
    }

    private fun ownTravel(firebaseId: String, travelId: Int) =
        travels[travelId]?.takeIf { it.ownerId == firebaseId } ?: throw StoreException(TRAVEL_NOT_FOUND)

    @Synchronized
    fun updateTravel(firebaseId: String, travelId: Int, start: LocalDate, end: LocalDate, lat: Double, lng: Double,
                     comments: String = ""): Travel {
        requireUser(firebaseId)
        val travel = ownTravel(firebaseId, travelId)
        if (start.isAfter(end)) throw StoreException(INVALID_DATES)
        travel.start = start
        travel.end = end
        travel.latitude = lat
        travel.longitude = lng
        travel.comments = comments
        return travel
    }

    @Synchronized
    fun deleteTravel(firebaseId: String, travelId: Int) {
        requireUser(firebaseId)
        travels.remove(ownTravel(firebaseId, travelId).id)
    }

    @Synchronized
    fun travel(travelId: Int): Travel? = travels[travelId]

    /** The user's travels ending today or later, soonest first. */
    @Synchronized
    fun futureTravels(firebaseId: String): List<Travel> = travels.values
        .filter { it.ownerId == firebaseId && !it.end.isBefore(today()) }
        .sortedWith(compareBy<Travel> { it.start }.thenBy { it.id })

    // Credits

    @Synchronized
    fun credits(firebaseId: String): Int = requireUser(firebaseId).credits

    @Synchronized
    fun addCredits(firebaseId: String, credits: Int): Int {
        val user = requireUser(firebaseId)
        if (credits <= 0) throw StoreException(INVALID_PARAMETERS)
        user.credits += credits
        return user.credits
    }

    @Synchronized
    fun watchAd(firebaseId: String): Int = addCredits(firebaseId, AD_REWARD)

    /** Costs PREMIUM_PRICE once; premium shows hidden likes and visits and turns the banner off. */
    @Synchronized
    fun unlockPremium(firebaseId: String) {
        val user = requireUser(firebaseId)
        if (user.premium) return
        if (user.credits < PREMIUM_PRICE) throw StoreException(INSUFFICIENT_CREDITS)
        user.credits -= PREMIUM_PRICE
        user.premium = true
        user.bannerEnabled = false
    }

    // Reasons and push notifications

    fun blockReasons() = listOf(
        Reason("block.offensive", "Offensive or rude behaviour"),
        Reason("block.fake", "Fake profile"),
        Reason("block.spam", "Spam or advertising"),
        Reason("block.inappropriate", "Inappropriate photos"),
        Reason("block.other", "Other"))

    fun deleteReasons() = listOf(
        Reason("delete.offensive", "I received offensive messages"),
        Reason("delete.stalking", "Someone is stalking me"),
        Reason("delete.privacy", "I am worried about my privacy"),
        Reason("delete.findhere", "I found someone here"),
        Reason("delete.findotherapp", "I found someone on another app"))

    /** Records the push for user `to`; nothing is sent anywhere. */
    @Synchronized
    fun sendNotification(fromId: String, to: String, title: String, text: String): Push {
        requireUser(fromId)
        requireUser(to)
        if (isBlocked(fromId, to)) throw StoreException(BLOCKED)
        val push = Push(fromId, to, title, text, now())
        _pushes.add(push)
        return push
    }

    @Synchronized
    fun pushes(): List<Push> = ArrayList(_pushes)

    @Synchronized
    fun pushesFor(firebaseId: String): List<Push> = _pushes.filter { it.to == firebaseId }
}

/** Haversine distance in km. */
fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2)
    return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
}
