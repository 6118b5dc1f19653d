// Stand-in for the applet of the other product, which iiirunner starts; that applet can't be had here.
// It prints the arguments it got on one line.
public class stubapplet
{
    public static void main(String[] args)
    {
        System.out.println(String.join(" ", args));
    }
}
