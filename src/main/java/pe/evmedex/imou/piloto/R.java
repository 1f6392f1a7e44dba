package pe.evmedex.imou.piloto;

public final class R
{
    private R() {}

    public static final class string
    {
        private string() {}

        public static int app_name = 0x7f0b0001;
    }

    public static final class xml
    {
        private xml() {}

        public static int network_security = 0x7f0e0000;
    }
}
