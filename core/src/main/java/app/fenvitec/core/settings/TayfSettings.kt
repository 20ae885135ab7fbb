package app.fenvitec.core.settings

/** Browsing defaults. HTTPS-only is on by default, strict protection off. */
data class TayfSettings(
    val language: AppLanguage = AppLanguage.ARABIC,    // Arabic by default
    val themeMode: ThemeMode = ThemeMode.SYSTEM,       // follow the system's light/dark setting
    val accentShade: AccentShade = AccentShade.CORAL,  // accent palette shade (coral by default)
    val toolbarPosition: ToolbarPosition = ToolbarPosition.BOTTOM,   // bottom bar by default
    val navBarInset: NavBarInset = NavBarInset.AUTO,   // keep the toolbar clear of the nav bar?
    val searchEngine: SearchEngine = SearchEngine.DUCKDUCKGO,
    val strictProtection: Boolean = false,
    val httpsOnly: Boolean = true,
    val clearOnExit: Boolean = false,
    val darkenWebPages: Boolean = true,                // Force Dark Web Pages
    val textZoomPercent: Int = 100,
    val dataSaver: Boolean = false,
    val pullToRefresh: Boolean = true,                 // swipe down to refresh
    val onboardingDone: Boolean = false,               // first-run onboarding shown?
    val notificationPromptShown: Boolean = false,      // asked for notifications once?
    val topSitesEnabled: Boolean = true,               // Most Visited tiles on the start page
    val defaultBrowserPromptDismissed: Boolean = false,   // "make Tayf your default browser" — dismissed / set?
    val importPromptDismissed: Boolean = false,           // "import your bookmarks" — dismissed / done?
    val searchSuggestions: Boolean = false,            // fetch completions while you type, off by default
    val clipboardSuggestion: Boolean = true,           // offer to search/visit a URL you just copied
    val readerFontScale: Int = 100,                    // reader body-text scale, 100 = default
    val readerFont: ReaderFont = ReaderFont.TAJAWAL,   // reader body typeface
    val readerTheme: ReaderTheme = ReaderTheme.AUTO,   // reader background/colors
    val preferredYouTubeHeight: Int = 0,               // YouTube: preferred default quality height px (0 = auto)
    val askQualityEveryTime: Boolean = true,           // YouTube: ask the quality before each video
)
