/*
 * At startup, reads number-to-URL help items from an XML resource via JAXB into a map, and builds
 * the help topic prefix from a properties file. Each GET turns its path info into a forward target
 * below that prefix. Paths containing a dot are forwarded as given after a parent-segment check.
 * Other paths are looked up by number in the map. The map and prefix are set in init, read by
 * doGet and cleared in destroy.
 */
package com.bratavik.service.web;

import com.bratavik.service.parse.HelpContext;
import com.bratavik.service.parse.HelpItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

/**
 * Serves help pages by forwarding each request to a path under the help topic.
 */
public class HelpServiceServlet extends HttpServlet {

	private static final long serialVersionUID = 137926368689939745L;

	private Map<String,String>	savedItems	= null;
	private String	topic = "/topic/";
	private String  helpTopic = null;

	@Override
	public void init() throws ServletException {
		super.init();
		
		InputStream is = null;		
		InputStream istream = null;
		
		try {
			is = getServletContext( ).getResourceAsStream( "/serviceinfo/context-services.xml" );
			JAXBContext jaxbContext = JAXBContext.newInstance( HelpContext.class );
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller( );
			HelpContext helpContext = (HelpContext)unmarshaller.unmarshal( is );
			savedItems	= new HashMap<String, String>( );
			
			for( HelpItem item : helpContext.helpItems ) {
				// A later item with a duplicate number replaces the earlier entry.
				savedItems.put( item.number, item.url );
			}
			
			System.out.println( "total number of saved items are " + savedItems.size( ) );
			
			Properties props = new Properties();	
			istream = getServletContext().getResourceAsStream("/serviceinfo/pmcserviceInfo.properties");			
			props.load(istream);
			// With PMC_HELP_ID set to abc, helpTopic becomes /topic/abc; a missing property gives
			// /topic/null by string concatenation.
			helpTopic = topic + props.getProperty("PMC_HELP_ID");
			
		
		} catch( Exception e ) {
			// Any parse or load failure is rethrown, so the container does not put the servlet
			// into service.
			throw new ServletException( e );
		} finally {
			// Close failures are swallowed so they cannot replace an exception already thrown from
			// the try block.
			try {
				if (is != null ) {
					is.close();
				}
				if (istream != null ) {
				  istream.close();
				}
	        } catch (IOException e) {	           
	        }
		}		
	}
	
	/**
	 * @see javax.servlet.GenericServlet#destroy()
	 */
	@Override
	public void destroy() {
		if( savedItems != null ) {
			savedItems.clear( );
			savedItems	= null;
		}
		helpTopic = null;
		super.destroy( );
	}
	
	/**
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
		try{
		String pathInfo	= request.getPathInfo( );		
		String url		= null;

		// A path containing a dot is forwarded directly below the help topic; otherwise it is looked up as a saved help item number
		if(pathInfo != null) {
			if(pathInfo.contains(".")){
				// A path with a .. segment gets no forward and no output from this method.
				if(!isWithinHelpTopic(pathInfo.trim())) {
					return;
				}
				// pathInfo begins with a slash, so /guide.html becomes /topic/abc/guide.html.
				url = helpTopic + pathInfo.trim();
				ServletContext sc = getServletContext();
				RequestDispatcher rd = sc.getRequestDispatcher(url);
				rd.forward(request, response);
				return;
			}else{
				// substring(1) drops the leading slash, so /42 looks up key 42; an unknown number
				// leaves url null.
				url	= savedItems.get( pathInfo.trim( ).substring( 1 ) );		
			}	
		}
		// With no path info or no matching item, nothing is forwarded or written.
		if( url != null ) {
			// A stored url x.html for number 42 forwards to /topic/abc/x.html.
			url	= helpTopic + '/' + url;
			ServletContext sc = getServletContext();
		    RequestDispatcher rd = sc.getRequestDispatcher(url);
		    rd.forward(request, response);
		}		
		} catch(Exception ex) {
			throw new ServletException( ex );
		}
	}

	/**
	 * Splits on / or \, strips any ;parameter and spaces, and rejects a .. name; for
	 * /a/..;x/b.html the segment ..;x yields .., so false.
	 */
	private static boolean isWithinHelpTopic(String path) {
		for (String segment : path.split("[/\\\\]")) {
			int param = segment.indexOf(';');
			String name = param >= 0 ? segment.substring(0, param) : segment;
			if (name.trim().equals("..")) {
				return false;
			}
		}
		return true;
	}
	
}
