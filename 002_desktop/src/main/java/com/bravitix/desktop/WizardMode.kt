package com.bravitix.desktop

/** What the terminal's "make … from selection" menu items build. */
enum class WizardMode { ALIAS, TRIGGER, CHANNEL }
