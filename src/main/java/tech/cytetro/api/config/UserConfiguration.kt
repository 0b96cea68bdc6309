package tech.cytetro.api.config

/**
 * Open, mutable holder of user and device details; each setter overwrites one property and accepts
 * any value without validation.
 */
open class UserConfiguration(
    /**
     * Required. An anonymous or user ID.
     */
    userId: String
) {
    var mUserId: String

    /**
     * The user's gender.
     */
    var mUserGender: String? = null

    /**
     * The user's age.
     */
    var mUserAge: Int? = null

    /**
     * Latitude and longitude are set independently, so one may be non-null while the other is
     * still null.
     */
    var mUserLatitude: Double? = null

    var mUserLongitude: Double? = null

    var mDeviceType: String? = null

    var mDeviceModel: String? = null

    var mDeviceVersion: String? = null

    var mAppVersion: String? = null

    /**
     * Only the user ID is required at construction; every other field stays null until its setter
     * is called.
     */
    init {
        mUserId = userId
    }

    /**
     * Set an userId
     * @param userId the user Id.
     */
    fun setUserId(userId: String) {
        mUserId = userId
    }

    /**
     * Set an gender
     * @param gender the user gender.
     */
    fun setGender(gender: String) {
        mUserGender = gender
    }

    /**
     * Set an age
     * @param age the user age
     */
    fun setAge(age: Int) {
        mUserAge = age
    }

    /**
     * Set the user's latitude
     * @param lat the user latitude
     */
    fun setUserLatitude(lat: Double) {
        mUserLatitude = lat
    }

    /**
     * Set the user's longitude
     * @param lng the user longitude
     */
    fun setUserLongitude(lng: Double) {
        mUserLongitude = lng
    }

    /**
     * Set the Device type
     * @param deviceType the device type
     */
    fun setDeviceType(deviceType: String) {
        mDeviceType = deviceType
    }

    /**
     * Set the Device Model
     * @param deviceModel the device model
     */
    fun setDeviceModel(deviceModel: String) {
        mDeviceModel = deviceModel
    }

    /**
     * Set the Device Version
     * @param deviceVersion the device Version
     */
    fun setDeviceVersion(deviceVersion: String) {
        mDeviceVersion = deviceVersion
    }

    /**
     * Set the app version
     * @param appVersion the app version
     */
    fun setAppVersion(appVersion: String) {
        mAppVersion = appVersion
    }
}
