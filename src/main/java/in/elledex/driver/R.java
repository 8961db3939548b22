package in.elledex.driver;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }
}
