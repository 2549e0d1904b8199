package com.pridalio.android.gamebase.toastlogger.data

import com.pridalio.android.gamebase.base.JsonUtil
import com.pridalio.android.gamebase.base.ValidateUtil
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Gamebase 로그 데이터
 */
class LogEntry {
    /**
     * Builder values are copied as they stand, so the defaults NORMAL, NONE level, empty body and
     * a random UUID apply to anything the caller never set.
     */
    private constructor(builder: Builder) {
        mData["logType"] = builder.mLogType
        mData["logLevel"] = builder.mLogLevel
        mData["body"] = builder.mLogMessage
        // createTime is the moment the entry is built, not when the builder was created or the log
        // was sent.
        mData["createTime"] = System.currentTimeMillis()
        mData["transactionID"] = builder.mTransactionId
        mUserField = builder.mUserField
    }

    /**
     * Wraps a platform logger entry; its level is converted so the logLevel getter can cast to the
     * Gamebase LogLevel type.
     */
    constructor(log: com.pridalio.android.logger.LogEntry) {
        mData["logType"] = log.logType
        mData["logLevel"] = toGbLogLevel(log.logLevel)
        mData["body"] = log.logMessage
        // Creation time is taken at conversion, not copied from the source entry.
        mData["createTime"] = System.currentTimeMillis()
        mData["transactionID"] = log.transactionId
        // The user field map is shared with the source entry, so later setUserField calls here
        // also change that map.
        mUserField = log.userFields
    }

    /**
     * Keys here are the wire names used by toString, for example transactionID rather than
     * transactionId.
     */
    private val mData: MutableMap<String, Any?> = HashMap()
    private var mUserField: MutableMap<String, Any>? = null

    /**
     * Each getter casts the stored value; a null value from the conversion constructor makes the
     * cast throw.
     */
    val logType: String
        /**
         * 로그를 구분하는 분류값
         *
         * @return 로그를 구분하는 분류값
         */
        get() = getData("logType") as String

    val logLevel: LogLevel
        /**
         * 로그 레벨 (로그 중요도)
         *
         * @return 로그 레벨 (로그 중요도)
         */
        get() = getData("logLevel") as LogLevel

    val logMessage: String
        /**
         * 로그 메시지 본문
         *
         * @return 로그 메시지 본문
         */
        get() = getData("body") as String

    val createTime: Long
        /**
         * 로그 생성 시간 (unix time)
         *
         * @return 로그 생성 시간 (unix time)
         */
        get() = getData("createTime") as Long

    val transactionId: String
        /**
         * 트랜잭션 ID
         *
         * @return 트랜잭션 ID
         */
        get() = getData("transactionID") as String

    /**
     * User Field 데이터 반환 <br></br>
     * 항상 nullable 임을 주의한다.
     *
     * @param key Key
     * @return Value
     */
    fun getUserField(key: String?): Any? {
        // A null map or null key returns null instead of throwing.
        return if (mUserField == null || key == null) {
            null
        } else mUserField!![key]
    }

    val userFields: Map<String, Any>?
        /**
         * User Field 반환
         *
         * @return User Field
         */
        get() = mUserField

    /**
     * 키에 해당하는 데이터 반환 <br></br>
     * 항상 nullable 임을 주의한다.
     *
     * @param key Key
     * @return Value
     */
    internal fun getData(key: String): Any? {
        return mData[key]
    }

    /**
     * Exposes the backing map itself, with no copy taken.
     */
    internal val allData: Map<String, Any?>
        /**
         * 그 외 데이터들 반환
         *
         * @return Map
         */
        get() = mData

    /**
     * User Field 데이터 추가
     *
     * @param key   Key
     * @param value Value
     */
    fun setUserField(key: String?, value: Any?) {
        // Null keys or values are dropped silently, so the map never holds nulls.
        if (key == null || value == null) {
            return
        }
        if (mUserField == null) {
            mUserField = HashMap()
        }
        mUserField!![key] = value
    }

    /**
     * User Field 데이터 집합 추가
     *
     * @param fields 데이터 집합
     */
    fun setUserFields(fields: Map<String, Any>?) {
        // An empty or null set leaves mUserField null, so userFields stays null rather than
        // becoming an empty map.
        if (fields == null || fields.isEmpty()) {
            return
        }
        if (mUserField == null) {
            mUserField = HashMap()
        }
        // Existing keys are overwritten by the incoming values.
        mUserField!!.putAll(fields)
    }

    override fun toString(): String {
        return try {
            // Without user fields, putOpt below skips the key and userFields is absent from the
            // output.
            val userFieldJson = if (mUserField != null) JsonUtil.toJSONObject(mUserField!!) else null
            // logLevel is replaced by its name so the output shows e.g. "INFO" instead of the
            // whole LogLevel object.
            val obj = JSONObject(mData)
                .putOpt("logLevel", logLevel.name)
                .putOpt("userFields", userFieldJson)

            obj.toString(2)
        } catch (e: JSONException) {
            e.printStackTrace()
            // On a JSON failure the default object string is returned so toString never throws.
            super.toString()
        }
    }

    /**
     * [LogEntry] 빌더 클래스
     *
     */
    class Builder {
        constructor()

        /**
         * Non-null defaults mean build() validation only fails if a field is set to null directly.
         */
        var mLogType: String? = "NORMAL" // 값이 없을 경우는 NORMAL 을 기본값으로 처리
        var mLogLevel: LogLevel? = toGbLogLevel(com.pridalio.android.logger.LogLevel.NONE) // 값이 없을 경우는 LogLevel#NONE 을 기본값으로 처리
        var mLogMessage: String? = ""
        var mTransactionId: String? = UUID.randomUUID().toString()
        var mUserField: MutableMap<String, Any>? = null

        /**
         * 로그를 구분하는 분류값 <br></br>
         * null 이거나 빈 값인 경우는 기존 값("NORMAL" 기본값) 유지
         *
         * @param type 로그를 구분하는 분류값
         * @return [Builder]
         */
        fun setLogType(type: String?): Builder {
            // Null or empty input keeps the previous value, never clearing it.
            if (type != null && type.isNotEmpty()) {
                mLogType = type
            }
            return this
        }

        /**
         * 로그 레벨 (로그 중요도)
         *
         * @param level 로그 레벨
         * @return [Builder]
         */
        fun setLogLevel(level: LogLevel?): Builder {
            if (level != null) {
                mLogLevel = level
            }
            return this
        }

        /**
         * 로그 메시지 본문
         *
         * @param message 로그 메시지 본문
         * @return [Builder]
         */
        fun setLogMessage(message: String?): Builder {
            // An empty message is accepted, unlike type and transaction ID.
            if (message != null) {
                mLogMessage = message
            }
            return this
        }

        /**
         * 트랜잭션 ID
         *
         * @param transactionId 트랜잭션 ID
         * @return [Builder]
         */
        fun setTransactionId(transactionId: String?): Builder {
            if (transactionId != null && transactionId.isNotEmpty()) {
                mTransactionId = transactionId
            }
            return this
        }

        /**
         * User Field 데이터 추가
         *
         * @param key   Key
         * @param value Value
         * @return [Builder]
         */
        fun setUserField(key: String?, value: Any?): Builder {
            if (key == null || value == null) {
                return this
            }
            if (mUserField == null) {
                mUserField = HashMap()
            }
            mUserField!![key] = value
            return this
        }

        /**
         * User Field 데이터 집합 추가
         *
         * @param fields 데이터 집합
         * @return [Builder]
         */
        fun setUserFields(fields: Map<String, Any>?): Builder {
            if (fields == null || fields.isEmpty()) {
                return this
            }
            if (mUserField == null) {
                mUserField = HashMap()
            }
            mUserField!!.putAll(fields)
            return this
        }

        /**
         * 작성된 정보를 검증한 후 [LogEntry] 를 생성하여 반환
         *
         * @return [LogEntry]
         * @see LogEntry
         */
        fun build(): LogEntry {
            // Checks run in this order, so the first invalid field is the one reported.
            ValidateUtil.checkNotNullOrEmpty(mLogType, "Log type cannot be null or empty.")
            ValidateUtil.checkNotNull(mLogLevel, "Log level cannot be null.")
            ValidateUtil.checkNotNull(mLogMessage, "Log message cannot be null.")
            ValidateUtil.checkNotNullOrEmpty(mTransactionId, "Log transaction id cannot be null or empty.")
            // The builder's user field map is handed over, not copied, so reusing the builder
            // shares it between entries.
            return LogEntry(this)
        }
    }

    companion object {
        /**
         * [LogEntry.Builder] 생성
         *
         * @return [LogEntry.Builder]
         */
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
