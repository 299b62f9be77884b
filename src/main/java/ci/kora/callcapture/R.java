package ci.kora.callcapture;

/** Resource IDs for ci.kora.callcapture (backup/data extraction XML). */
public final class R {
	private R() {}

	public static final class xml {
		public static int kora_backup_rules = 0x7f160004;
		public static int kora_data_extraction_rules = 0x7f160005;

		private xml() {}
	}
}
