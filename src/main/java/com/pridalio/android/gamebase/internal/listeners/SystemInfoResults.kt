package com.pridalio.android.gamebase.internal.listeners

import com.pridalio.android.gamebase.GamebaseConfiguration
import com.pridalio.android.gamebase.base.GamebaseException

/** The outcome of GamebaseCore.initialize, handed to each CoreDataInitializeListener. */
class GamebaseCoreDataInitializeResult(val configuration: GamebaseConfiguration, val gbException: GamebaseException?)

/** The store code changed to a new one. */
class GamebaseSystemInfoStoreCodeChangedResult(val newStoreCode: String)

/** A store code change that was refused: the current one stays. */
class GamebaseSystemInfoWrongChangedStoreCode(val currStoreCode: String, val newStoreCode: String)
