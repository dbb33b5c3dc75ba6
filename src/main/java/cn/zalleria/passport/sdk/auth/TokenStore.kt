/*
 * Declares how one StoredSession is loaded, saved and cleared; load may return null.
 */
package cn.zalleria.passport.sdk.auth

/** 令牌持久化接口。 */
interface TokenStore {
    fun load(): StoredSession?
    fun save(session: StoredSession)
    fun clear()
}
