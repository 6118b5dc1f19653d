/*
 * Launches a main class named by a server reply. The constructor reads key=value arguments and
 * asks the server at ip:port for /INITAPP. It turns the reply lines into a table naming the class
 * (applet), a directory URL (appletdir) and comma-separated jar names (jarname). With local=true,
 * matching class files from classpath directories are packed into a temporary jar; otherwise each
 * jar name becomes a server URL under appletdir. Loader then builds a URLClassLoader over those
 * URLs and calls the class's static main, while milsock carries out each raw HTTP request and
 * fatal ends the process with status 1 when no reply is obtained.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class iiirunner
{

    /**
     * Argument keys and their defaults: without ip= or port= on the command line the server is
     * reached at host ping, port 2000.
     */
    private static final String IP_NAME = "ip";
    private static final String IP_VALUE = "ping";
    private static final String PORT_NAME = "port";
    private static final String PORT_VALUE = "2000";
    /**
     * Keys read from the /INITAPP reply.
     */
    private static final String APPLETDIR_STR = "appletdir";
    private static final String APPLET_STR = "applet";
    private static final String JARNAME_STR = "jarname";

    private boolean m_bLocal = false;
    private Loader m_Loader;
    /**
     * m_hArgs holds the command-line pairs plus defaults; m_hInit holds the server reply and must
     * be filled before createTempJarFile or the remote branch reads it.
     */
    private Hashtable m_hArgs;
    private Hashtable m_hInit;

    public static void main(String[] args){
	    new iiirunner(args);
    }

    iiirunner(String[]args){
	    // parseLocal and parseInit both read this table, so it is built first.
	    m_hArgs = parseArgs(args);
	    m_bLocal = parseLocal(m_hArgs);
	    m_Loader = new Loader();
	    m_hInit = parseInit();
	    if(null == m_hInit) fatal("No answer to /INITAPP");
	    // The launched main receives the class name first, then every original argument, e.g. args
	    // {ip=h, x} become {Name, ip=h, x}.
	    String[] newArgs = new String[args.length + 1];

	    newArgs[0] = (String) m_hInit.get(APPLET_STR);
        System.arraycopy (args, 0, newArgs, 1, args.length);

        URL[] url = null;
        if(m_bLocal){
        File jarfile = createTempJarFile();
            url = getLocalUrls(jarfile);
        }
        else{
            String sAppletDir = (String)m_hInit.get(APPLETDIR_STR);
            String sJarName = (String) m_hInit.get(JARNAME_STR);
            int i = 0;
		    StringTokenizer st = new StringTokenizer(sJarName, ",");
		    url = new URL[st.countTokens()];
		    while (st.hasMoreTokens()) {
			    String sFilename = sAppletDir+"/"+st.nextToken();
			    sFilename = reformatPath("path",sFilename);
			    try{
				    url[i++]=new URL(sFilename);
			    }
			    catch (MalformedURLException e){
				    System.out.println(e);
				    e.printStackTrace();
			    }
		    }
	    }

    try{
      System.out.println("***** Loading "+newArgs[0]);
      // Any failure while loading or running the class, including an exception thrown by its main,
      // is printed here instead of ending the launcher with an error status.
      m_Loader.start(newArgs,url);
      
	    }catch(Throwable t){
		    System.out.println(t);
		    t.printStackTrace();
	}
    }
    /**
     * Returns the temporary jar's URL followed by one URL per classpath entry that is not a
     * directory, such as a jar file; directory entries are left out because their matching class
     * files were copied into the temporary jar.
     */
    private URL[] getLocalUrls (File jarfile)
    {
        Vector v = new Vector ();
        try{
            v.addElement(jarfile.toURL());
        }
        catch (MalformedURLException e){
            System.out.println(e);
            e.printStackTrace();
         }
        String sClassPath = System.getProperty("java.class.path");
         StringTokenizer st = new StringTokenizer(sClassPath,File.pathSeparator);
         while (st.hasMoreElements())
         {
             String sPathElement = (String)st.nextElement();
             File file = new File (sPathElement);
             if( !file.isDirectory()){
                try{
                    v.addElement(file.toURL());
                }
                catch (MalformedURLException e){
                    System.out.println(e);
                    e.printStackTrace();
                }
             }
         }
         URL[] url = new URL[v.size()];
         for(int i=0;i<v.size();i++){
            url[i] = (URL)v.elementAt(i);
         }
         return url;
    }

    /**
     * Copies every file in the classpath directories whose name starts with the class name and
     * ends in class into a jar built in memory, then writes it to a new file in java.io.tmpdir and
     * returns it. Entries use the bare file name, so they sit at the jar root whatever directory
     * they came from.
     */
    private File createTempJarFile ()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JarOutputStream jos = null;

        try{
            jos = new JarOutputStream(out, new Manifest());
        }
        catch (IOException e){
            System.out.println("IOException while creating JarOutputStream");
        }

        StringTokenizer st = new StringTokenizer(System.getProperty("java.class.path"),File.pathSeparator);
        while (st.hasMoreTokens())
        {
            String sFilename  = st.nextToken();
            File classDir = new File(sFilename);
                // For class Foo this accepts Foo.class, Foo$1.class and FooBar.class; list also
                // returns null for a classpath entry that is a jar file.
                String[] saFiles = classDir.list(new classfilter ((String)m_hInit.get(APPLET_STR)));
                if( null == saFiles)continue; //this classpath entry is not a readable directory

                for(int i = 0; i < saFiles.length; i++)
                {
                    File classFile = new File(classDir,saFiles[i]);

                    try{
                        jos.putNextEntry(new ZipEntry(classFile.getName()));
                    }
                    catch (IOException e){
                        System.out.println("IOException while JarOutputStream.putNextEntry");
                    }
                    // Write the class-file out to the jar.
                    try(FileInputStream fis= new FileInputStream(classFile)){
                       int nBytesRead;
                       // Copies in 100-byte chunks; read returns -1 at end of file, which ends the
                       // loop.
                       byte[] buf = new byte[100];
                       while ((nBytesRead = fis.read(buf)) >= 0){
                            jos.write(buf, 0, nBytesRead);
                       }
                       jos.closeEntry();
                    }
                    catch (FileNotFoundException e){
                        System.out.println("FileNotFoundException while JarOutputStream.write");
                    }
                    catch (IOException e){
                        System.out.println("IOException while JarOutputStream.write");
                    }

                } //for the files starting with the name of the applet
            }//for each directory in the classpath
        try{
            // finish writes the jar's central directory, so it must run before the buffer is
            // copied out below, or the file would not be a complete jar.
            jos.finish();
        }
        catch (IOException e){
            System.out.println("IOException while JarOutputStream.flush()");
        }
        File tempdir = new File(System.getProperty("java.io.tmpdir"));
        File file = null;
        try{
            // createTempFile picks a name not already present, with prefix iiijar and suffix .jar;
            // failing to create it ends the process.
            file = File.createTempFile("iiijar", ".jar", tempdir);
        }
        catch(IOException e){
            fatal("IOException while creating a file in "+tempdir.getAbsolutePath());
        }

        try(FileOutputStream fos = new FileOutputStream(file)){
            fos.write(out.toByteArray());
        }
        catch(IOException e){
            System.out.println("IOException while creating"+file.getAbsolutePath());
        }
        try{
            jos.close();
        }
        catch (IOException e){
            System.out.println("IOException while JarOutputStream.close()");
        }
        return file;


    }

    /**
     * Fetches sUrl and turns each reply line holding '=' into an entry, splitting at the first '='
     * so values may contain more '=' signs; e.g. applet=Foo maps applet to Foo. Lines without '=',
     * such as an HTTP status line, are skipped, and a later duplicate key replaces an earlier one.
     * Returns null only when the request could not be sent.
     */
    private Hashtable parseReturn(String sUrl)
    {
        Vector v =  parseUrl(sUrl);
        if(v==null){
            System.out.println("URL(" + sUrl + ") returned null");
            return null;
        }
        Hashtable ht = new Hashtable();
        for(int i=0;i<v.size();i++){
            String sIn = (String)v.elementAt(i);
            int nIndex = sIn.indexOf('=');
            if( nIndex >= 0){
                String sKey = sIn.substring(0,nIndex);
                String sValue = sIn.substring(nIndex+1);
                ht.put(sKey,sValue);
            }
        }
        return ht;
    }

    public Hashtable parseInit()
    {
	    String sServerIP = (String)m_hArgs.get(IP_NAME);
	    StringBuffer buf = new StringBuffer();
	    buf.append("http://");
	    buf.append(sServerIP);
	    buf.append(':');
	    buf.append(m_hArgs.get(PORT_NAME));
	    buf.append("/INITAPP");
	    Hashtable response = parseReturn(buf.toString());

        //replace the host in appletdir (appletdir=http://host:port/...) with the server ip
        if(null != response){
            String sAppletDir = (String)response.get(APPLETDIR_STR);
            if(null != sAppletDir){
                buf = new StringBuffer(sAppletDir);
                int start = buf.indexOf("://")+3;
                int end  =  buf.indexOf(":",start);
                buf.replace(start, end, sServerIP);
                response.put(APPLETDIR_STR, buf.toString());
            }
        }
	    return response;
   }


    // returns sUrl with "/target=<sTarget>&mime=true&value=" inserted after the host and port.
    // For example, it rewrites http://host:8080/abc/def.jar as
    // http://host:8080/target=path&mime=true&value=/abc/def.jar
    private String reformatPath (String sTarget, String sUrl)
    {
        int nHttp = "http://".length();
        int nInsert = sUrl.substring(nHttp+1).indexOf("/");
        nInsert += nHttp;
        nInsert++;
        return sUrl.substring(0,nInsert)+"/target="+sTarget+"&mime=true&value="+sUrl.substring(nInsert);
    }

    public static String parseHost (String sUrl)
    {
        int nHttp = "http://".length();
        String sHost = sUrl.substring(nHttp);
        int nEnd = sHost.indexOf(":") < 0 ? sHost.indexOf("/") : Math.min(sHost.indexOf(":"), sHost.indexOf("/"));
       return sHost.substring(0,nEnd);
    }

    public static int parsePort (String sUrl)
    {
        int nHttp = "http://".length();
        String sHost = sUrl.substring(nHttp+1);
        int nEnd = sHost.indexOf(":") < 0 ? sHost.indexOf("/") : Math.min(sHost.indexOf(":"), sHost.indexOf("/"));
        if(sHost.charAt(nEnd) == '/') return 80;
        String sPort = sHost.substring(nEnd+1);
        nEnd =sPort.indexOf("/");
        sPort = sPort.substring(0,nEnd);
        return Integer.parseInt(sPort);
    }

    public static String parseRequest (String sUrl)
    {
        int nHttp = "http://".length();
        String sHost = sUrl.substring(nHttp+1);
        int nStart = sHost.indexOf("/");
       return sHost.substring(nStart);
    }

    /**
     * Only the exact string true turns local mode on; True, yes or a missing key leave it off.
     */
    private boolean parseLocal(Hashtable ht)
    {
	    String sLocal = (String)ht.get("local");
	    if(null == sLocal) return false;
	    if(sLocal.equals("true"))return true;
	    return false;
    }

    /**
     * Opens a new connection for each request and closes it once the whole reply has been read.
     */
    public Vector parseUrl(String sUrl)
    {
        milsock sock = new milsock(sUrl);
        Vector v = sock.readVector();
        sock.close();
        return v;
    }

    /**
     * Starts from the ip and port defaults, then adds each argument of the form key=value split at
     * the first '='; later duplicates win, and arguments without '=' are ignored here though they
     * still reach the launched main.
     */
    private Hashtable parseArgs(String[] args)
    {
      int nIndex = 0;
      String sElement = "";
      Hashtable ht = new Hashtable();
      ht.put(IP_NAME,IP_VALUE);
	  ht.put(PORT_NAME,PORT_VALUE);
      for (int i = 0; i<args.length; i++)
      {
          sElement = args[i];
          nIndex = sElement.indexOf('=');
          if( nIndex >= 0){
            String sKey = sElement.substring(0,nIndex);
            String sValue = sElement.substring(nIndex+1);
            ht.put(sKey,sValue);
          }
       }
       return ht;
    }

    private void fatal (String s)
    {
	    System.err.println(s);
      System.exit(1);
    }

    /**
     * Accepts a name only if it begins with the class name and ends with class; the length checks
     * keep substring in range for short names.
     */
    class classfilter implements FilenameFilter {
	    public String m_sClass = "class";
	    public int m_nClass = m_sClass.length();
	    public String m_sApplet;
	    public int m_nApplet;

	    classfilter (String sAppletName)
	    {
		    m_sApplet = sAppletName;
		    m_nApplet = m_sApplet.length();
	    }

        public boolean accept (File dir, String sName)
        {
	        if(sName.length() < m_nApplet)return false;
	        if(!sName.substring(0,m_nApplet).equals(m_sApplet))return false;
	        if(sName.length() < m_nClass)return false;
	        if(!sName.substring(sName.length()-m_nClass).equals(m_sClass))return false;
	        return true;
        }
    }

    /**
     * Loads and initialises newArgs[0] through a new URLClassLoader over path and calls its
     * main(String[]). A main that is not public, static and void is reported as
     * NoSuchMethodException. The arguments are wrapped in an Object[] so invoke passes the array
     * as main's single parameter.
     */
    public class Loader
    {
	    public void start(String[] newArgs, URL[] path)
	    throws ClassNotFoundException,
	    NoSuchMethodException,
	    InvocationTargetException,
	    IllegalAccessException,
	    InstantiationException
	    {
		    URLClassLoader i3Loader = URLClassLoader.newInstance(path);
		    Class appletClass = Class.forName(newArgs[0],true,i3Loader);
		    Method m = appletClass.getMethod("main", new Class[] { newArgs.getClass() });
		    m.setAccessible(true);
		    int mods = m.getModifiers();
		    if (m.getReturnType() != void.class || !Modifier.isStatic(mods) || !Modifier.isPublic(mods)) {
			    throw new NoSuchMethodException("main");
		    }
		    m.invoke(null, new Object[] { newArgs });
	    }
    }

    /**
     * One HTTP/1.0 exchange over a plain socket: the constructor connects and opens text streams,
     * readVector sends the GET and collects the reply lines, and close releases streams and
     * socket, in that order of calls.
     */
    class milsock {
        public Socket m_Socket;
        public BufferedWriter m_OutStream;
        public BufferedReader m_InStream;
        public String m_sRequest;

        public void close()
        {
            try{
                m_InStream.close();
            }catch(IOException e){
                System.out.println("IOException failed to close m_InStream");
            }
            try{
                m_OutStream.close();
            }catch(IOException e){
                System.out.println("IOException failed to close m_OutStream");
            }
            try{
                m_Socket.close();
            }catch(IOException e){
                System.out.println(e.getMessage());
            }
        }
        /**
         * Splits the URL with the static parsers; an unknown host or refused connection ends the
         * process through fatal.
         */
        milsock (String sUrl)
        {
           String sHost = parseHost(sUrl);
           int nPort = parsePort(sUrl);
           m_sRequest = parseRequest(sUrl);

           try{
                m_Socket = new Socket(sHost,nPort);
                } catch(UnknownHostException e){
                    fatal(e.getMessage() + " " + sHost);
                }
            catch(IOException e){
                fatal(e.getMessage() + " " + sHost);
              }

            try{
            m_OutStream= new BufferedWriter(new OutputStreamWriter(m_Socket.getOutputStream()));
            }
            catch(IOException e){
                System.out.println(e.getMessage());
            }

            try{
            m_InStream= new BufferedReader(new InputStreamReader(m_Socket.getInputStream()));
            }catch(IOException e){
                System.out.println(e.getMessage());
            }
        }

        public Vector readVector ()
        {
            // The read loop below stops only at end of stream or on a read error, so it relies on
            // the server closing the connection after replying, as HTTP/1.0 servers do by default.
            String sSendString = "GET "+m_sRequest+" HTTP/1.0\n\n\n";

            if(PutRaw(sSendString) < 0){
                System.out.println("Socket Error trying to PUT request: " + sSendString);
                return null;
            }
            Vector v = new Vector();
            String sRecvString;

            for(;;){
                try{
                    // Every line is kept, including the status line, headers and blank separator;
                    // parseReturn later keeps only lines holding '='.
                    sRecvString = GetRaw();
                } catch(IOException e){
                    System.out.println("urlsock::sendURL SOCKETGETERROR "+e.getMessage());
                    break;
                }
                if( null == sRecvString) break;
                v.addElement(sRecvString);
            }
            return v;
        }

        /**
         * Only the sign of the result is used by readVector: -1 after a write failure, positive
         * otherwise.
         */
        private int PutRaw(String sData)
        {
            try{
                m_OutStream.write(sData);
                m_OutStream.flush();
            }
            catch(IOException e){
            System.out.println(e.getMessage());
            return -1;
            }
            return sData.length()+1;
        }

        private String GetRaw() throws IOException
        {
            return m_InStream.readLine();
        }
    }
}
