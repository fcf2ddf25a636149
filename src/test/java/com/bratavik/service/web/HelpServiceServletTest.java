/*
 * Boots embedded Jetty on loopback at a free port with two contexts: the shipped webapp at the
 * root, and the same descriptor over the topic folder at /broken. The tests then query help pages
 * over HTTP. Every test shares the static server, base URL and startup output, all set once before
 * any test runs.
 */
package com.bratavik.service.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the web app as it ships in embedded Jetty and asks it over HTTP.
 */
public class HelpServiceServletTest {

	private static Server	server;
	private static String	base;
	private static String	startOutput;

	@BeforeClass
	public static void start() throws Exception {
		server = new Server( );
		ServerConnector connector = new ServerConnector( server );
		connector.setHost( "127.0.0.1" );
		server.addConnector( connector );
		// The same servlet at /broken, in a folder that has no serviceinfo.
		WebAppContext broken = new WebAppContext( "src/main/webapp/topic", "/broken" );
		broken.setDescriptor( "src/main/webapp/WEB-INF/web.xml" );
		server.setHandler( new ContextHandlerCollection( new WebAppContext( "src/main/webapp", "/" ), broken ) );
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream( );
		// Standard output is swapped only while Jetty starts, so a test can check what the app
		// printed as it loaded.
		System.setOut( new PrintStream( captured, true ) );
		try {
			server.start( );
		} finally {
			// Restored in finally so later output still reaches the console if start fails.
			System.setOut( out );
		}
		startOutput = captured.toString( );
		// The port is read after start, since the connector binds its free port only then.
		base = "http://127.0.0.1:" + connector.getLocalPort( ) + "/help/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop( );
	}

	@Test
	public void helpByNumber() throws IOException {
		assertTrue( startOutput, startOutput.contains( "total number of saved items are 2" ) );
		// getResponseCode is used because openStream throws on an error status such as the
		// expected 503.
		HttpURLConnection failed = (HttpURLConnection)new URL( base.replace( "/help/", "/broken/help/100" ) ).openConnection( );
		assertEquals( 503, failed.getResponseCode( ) );
		assertTrue( get( "100" ).contains( "Getting started" ) );
		// An unknown number and an empty path both yield an empty body, not an error status.
		assertEquals( "", get( "999" ) );
		assertEquals( "", get( "" ) );
	}

	@Test
	public void helpByPath() throws IOException {
		assertTrue( get( "search.html" ).contains( "Searching" ) );
		// %5C encodes a backslash, so this path tries to climb out of x and must get an empty
		// body.
		assertEquals( "", get( "x/..%5Csearch.html" ) );
	}

	private static String get( String path ) throws IOException {
		try( InputStream in = new URL( base + path ).openStream( ) ) {
			// The whole body is read as UTF-8, and the stream is closed even if reading throws.
			return new String( in.readAllBytes( ), StandardCharsets.UTF_8 );
		}
	}
}
