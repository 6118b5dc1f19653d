// Stand-in for the server of the other product, which iiirunner asks for its applet; that server can't be had here.
// Started as: java appserver <port> <applet> <folder> <jar>[,<jar>...]
// GET /INITAPP answers the applet's name, its folder and its jars; GET /target=path&mime=true&value=/<path>
// answers the bytes of the file <path>, relative to the folder it was started in, or 404 where there is none.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class appserver
{
    private static final String INITAPP_STR = "/INITAPP";
    private static final String PATH_STR = "/target=path&mime=true&value=/";

    public static void main(String[] args) throws IOException
    {
        int nPort = Integer.parseInt(args[0]);
        String sInit = "applet=" + args[1] + "\nappletdir=http://localhost:" + nPort + "/" + args[2] + "\njarname=" + args[3] + "\n";
        HttpServer server = HttpServer.create(new InetSocketAddress(nPort), 0);
        server.createContext("/", ex -> answer(ex, sInit));
        server.start();
        System.out.println("appserver on port " + nPort);
    }

    private static void answer(HttpExchange ex, String sInit) throws IOException
    {
        String sPath = ex.getRequestURI().getRawPath();
        File file = new File(sPath.startsWith(PATH_STR) ? sPath.substring(PATH_STR.length()) : "");
        byte[] byData = null;
        if (sPath.equals(INITAPP_STR)) byData = sInit.getBytes();
        else if (file.isFile()) byData = Files.readAllBytes(file.toPath());
        ex.sendResponseHeaders(null == byData ? 404 : 200, null == byData ? -1 : byData.length);
        if (null != byData) ex.getResponseBody().write(byData);
        ex.close();
    }
}
