package br.com.ralrorix.android.filechooser;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class drawable {
        public static final int android32=0x7f020055;
        public static final int back32=0x7f020059;
        public static final int doc=0x7f0200c6;
        public static final int folder=0x7f0200cb;
        public static final int folder_icon=0x7f0200cc;
        public static final int gif32=0x7f0200cd;
        public static final int jpg32=0x7f02015c;
        public static final int pdf=0x7f02017c;
        public static final int png32=0x7f02017e;
        public static final int ppt=0x7f02017f;
        public static final int rtf32=0x7f020180;
        public static final int txt32=0x7f020186;
        public static final int whitepage32=0x7f020187;
        public static final int xls=0x7f020188;
        public static final int zip32=0x7f0201a8;
    }
    public static final class id {
        public static final int TextView01=0x7f0d00f5;
        public static final int TextView02=0x7f0d00f6;
        public static final int img1=0x7f0d00f4;
    }
    public static final class layout {
        public static final int file_view=0x7f04002d;
    }
    public static final class string {
        public static final int app_name=0x7f080027;
        public static final int currentDir=0x7f080016;
        public static final int fileSize=0x7f080017;
        public static final int folder=0x7f080018;
        public static final int parentDirectory=0x7f080019;
        public static final int hello=0x7f08002b;
    }
}
