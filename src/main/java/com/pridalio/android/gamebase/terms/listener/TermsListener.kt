package com.pridalio.android.gamebase.terms.listener

/**
 * Marker for the listeners GamebaseTerms keeps; each one hears the events of the sub-interfaces it
 * implements.
 */
interface TermsListener
