/*
 * Names each icon and holds its outline as SVG path data in a 24-by-24 unit box.
 * NativeIconDrawable parses these strings and scales them to its bounds. Each "M" starts a
 * separate subpath, and because the drawable only strokes, "z" closes an outline rather than
 * filling it.
 */
package xyz.daldatro.companion

/**
 * paths is parsed only when a NativeIconDrawable is built, so a malformed string fails at that
 * point, not when the enum loads.
 */
enum class NativeIcon(val paths: String) {
	BACK("M19 12H5 M12 5l-7 7 7 7"),
	CHEVRON("M9 5l7 7-7 7"),
	DOWN("M6 9l6 6 6-6"),
	CLOSE("M6 6l12 12 M18 6L6 18"),
	CHECK("M5 12l4 4L19 6"),
	SCREEN("M4 4h16a2 2 0 0 1 2 2v11a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2 M8 22h8 M12 19v3"),
	REMOTE("M9 2h6a3 3 0 0 1 3 3v14a3 3 0 0 1-3 3H9a3 3 0 0 1-3-3V5a3 3 0 0 1 3-3 M12 6v2 M9 11h6 M12 8v6 M9 18h.01 M15 18h.01"),
	BLUETOOTH("M7 7l10 10-5 5V2l5 5L7 17"),
	CAMERA("M8 5l2-3h4l2 3h4a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2z M16 13a4 4 0 1 1-8 0 4 4 0 0 1 8 0"),
	MIC("M9 5a3 3 0 0 1 6 0v7a3 3 0 0 1-6 0z M5 10v2a7 7 0 0 0 14 0v-2 M12 19v3 M8 22h8"),
	AUDIO("M11 4L6 8H2v8h4l5 4z M15 8a6 6 0 0 1 0 8 M18 5a10 10 0 0 1 0 14"),
	BELL("M18 8a6 6 0 0 0-12 0c0 7-3 7-3 9h18c0-2-3-2-3-9 M10 21h4"),
	CAST("M3 9V5a2 2 0 0 1 2-2h15a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2h-7 M2 21h.01 M2 16a5 5 0 0 1 5 5 M2 11a10 10 0 0 1 10 10"),
	SHIELD("M12 2l9 4v6c0 5-9 10-9 10S3 17 3 12V6z M8 12l3 3 5-6"),
	TOUCH("M9 12V5a2 2 0 0 1 4 0v5l5 1a3 3 0 0 1 2 3l-1 5a3 3 0 0 1-3 3h-5a3 3 0 0 1-2-1l-5-6a2 2 0 0 1 3-2l2 2"),
	DOWNLOAD("M12 3v12 M7 10l5 5 5-5 M4 16v5h16v-5"),
	REFRESH("M20 7V2l-4 4 M20 7a9 9 0 1 0 1 8"),
	HELP("M22 12a10 10 0 1 1-20 0 10 10 0 0 1 20 0 M9 9a3 3 0 0 1 6 0c0 2-3 2-3 5 M12 18h.01"),
	INFO("M22 12a10 10 0 1 1-20 0 10 10 0 0 1 20 0 M12 11v6 M12 7h.01"),
	SCAN("M8 3H3v5 M16 3h5v5 M21 16v5h-5 M8 21H3v-5 M7 7h3v3H7z M14 7h3v3h-3z M7 14h3v3H7z M14 14h3v3h-3z"),
	GAMEPAD("M7 6h10a5 5 0 0 1 5 4l1 7a3 3 0 0 1-5 3l-3-3H9l-3 3a3 3 0 0 1-5-3l1-7a5 5 0 0 1 5-4 M5 11h6 M8 8v6 M16 10h.01 M19 13h.01"),
	SLIDERS("M4 3v7 M4 14v7 M12 3v12 M12 19v2 M20 3v2 M20 9v12 M1 10h6 M9 15h6 M17 5h6"),
	FLASH("M13 2L3 14h8l-1 8L21 10h-8z"),
	IMAGE("M4 3h16a1 1 0 0 1 1 1v16a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1V4a1 1 0 0 1 1-1 M3 16l6-6 12 10 M15 7h.01"),
	PLAY("M8 4l12 8-12 8z"),
	PAUSE("M8 4v16 M16 4v16"),
	POWER("M12 2v10 M6 5a9 9 0 1 0 12 0"),
	HOME("M3 10l9-8 9 8v11h-7v-7h-4v7H3z"),
	MENU("M4 6h16 M4 12h16 M4 18h16"),
	REWIND("M12 5L3 12l9 7z M22 5l-9 7 9 7z"),
	FORWARD("M2 5l9 7-9 7z M12 5l9 7-9 7z"),
	PLUS("M12 5v14 M5 12h14"),
	MINUS("M5 12h14"),
	MUTE("M11 4L6 8H2v8h4l5 4z M16 9l6 6 M22 9l-6 6")
}
