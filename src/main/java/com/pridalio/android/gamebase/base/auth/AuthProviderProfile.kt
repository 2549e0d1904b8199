package com.pridalio.android.gamebase.base.auth

/**
 * The user's profile as the IdP returned it, field by field. Each IdP says which field holds the
 * user id.
 */
abstract class AuthProviderProfile : HashMap<String, Any?> {
    constructor() : super()

    /**
     * The entries of map are copied at creation, and later changes to map are not seen.
     */
    constructor(map: Map<String, Any?>) : super(map)

    abstract val userId: String?
}
