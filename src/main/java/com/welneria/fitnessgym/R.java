package com.welneria.fitnessgym;

public final class R {
	private R () {}

	public static final class string {
		public static int app_name = 0x7f080001;

		private string () {}
	}

	public static final class drawable {
		public static int ic_launcher = 0x7f040006;
		public static int ic_stat_timer = 0x7f040007;

		private drawable () {}
	}
}
