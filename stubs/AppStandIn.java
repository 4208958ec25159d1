// Stand-in for the application that the launcher starts, which can't be had here:
// it prints the arguments it received and the java.class.path it sees.
public class AppStandIn {
    public static void main(String[] args) {
        System.out.println("args: " + java.util.Arrays.asList(args));
        System.out.println("java.class.path: " + System.getProperty("java.class.path"));
    }
}
