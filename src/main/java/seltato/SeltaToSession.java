/*
 * Runs one login session against a configured server. The constructor loads configuration,
 * logging, messages, host, port and the trusted server certificate, and creates the CardManager
 * that the card methods delegate to. In the certificate-card path, fetchLoginCookie has the card
 * sign a server challenge. In the eID path, loadCvCertificates, runTerminalAuth and
 * performAuthentication must run in that order, because each stores fields (_cvCerts,
 * _terminalData, _authResult) that the next one reads; their SessionToken then feeds
 * fetchLoginCookie. Requests to the configured host go to https URLs through UrlHttpConnection,
 * and the server certificate is compared with the trusted one before any reply body is parsed.
 */
package seltato;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

import javax.swing.JApplet;

import welroren.secauthenticator.SecAuthenticator;
import welroren.secauthenticator.SecAuthenticatorException;
import welroren.windows.WinTools;

/**
 * Session of the SecAuthenticator: reads the configuration, talks to the
 * smart card and logs the user in at SecRouter.
 */
public class SeltaToSession extends AuthenticatorBase implements AuthenticatorHandler
    {
    /**
     * Built by createConfig in the constructor; it supplies port, host, trusted certificate name,
     * language, target frame and cipher id.
     */
    private AuthConfig _config;
    /**
     * Stays -1 until resolved from the applet page or the configuration; a value still below zero
     * after both produces an error dialog.
     */
    private int _port;
    private String _host,
                _cancelUrl,			// URL auf die navigiert wird, wenn der
//						   User "Abbrechen" drueckt
                _cancelTarget,
                _errorUrl,			// URL auf die bei einem Fehler navigiert wird.
                _errorTarget;
    /**
     * Expected server certificate bytes. They stay null when no name is configured or loading
     * fails, and verifySecRouterCert compares every server certificate against them.
     */
    private byte[] _trustedCert;
    private CardManager _cardMgr;
    private SecAuthenticator _authenticator;
    /**
     * Set by loadCvCertificates. Entry 0 serves getCvCertificate and getCvRequestInfo, and the
     * whole array goes to both terminal authentication calls.
     */
    private CvCertificate[] _cvCerts;
    /**
     * Terminal description from the server, passed to establishPace only when the PIN is given
     * directly.
     */
    private byte[] _terminalData;
    /**
     * PACE result from runTerminalAuth. Non-null means isAuthenticated is true, and it supplies
     * the ephemeral public key and card access data for performAuthentication.
     */
    private AuthResult _authResult;
    private String _userName;
    /**
     * The token of the eID login, stored when the wizard finishes it.
     */
    private SessionToken _sessionToken;

    public SeltaToSession(SecAuthenticator authenticator, JApplet applet, Properties properties, String baseUrl, DialogFactory factory)
            throws SeltaToException
            {
            // The superclass gets its own AuthConfig built from the given properties, and _config
            // is then created separately by createConfig.
            super(applet, new AuthConfig(new PropertiesSource(properties), applet), baseUrl, factory);
            Logger.log("SecAuthenticator version " + Version.getVersion());
            _authenticator = authenticator;
            _config = createConfig();

            // When no properties are supplied, they are read from the program archive into
            // _config; a read failure aborts construction with SeltaToException.
            if (properties==null) loadProperties();

            // From here on the log level and the log file of the configuration apply.
            new Logger(_config, new File(getDataDirectory()), 20);

            Messages.setLanguage(_config.getLanguage());

            String myLang = _config.getLanguage();
            String myCountry = _config.getCountry();
            new ReaderSetup(getArchive(),myLang,myCountry);
            AuthenticatorRegistry.register(this);

            _port = -1;

            // Port lookup order is the applet page's explicit port, then that URL scheme's default
            // port, then the configured port. For example, an https page without an explicit port
            // reports -1, so getDefaultPort yields 443.
            if (applet != null)
                {
                final URL url = applet.getDocumentBase();
                _port = url.getPort();
                if (_port < 0)
                    _port = url.getDefaultPort();
                _host = url.getHost();
                }
            if (_port < 0)
                _port = _config.getPort();
            // If no port was found, a dialog with text 93130001 is shown, and construction
            // continues with port -1.
            if (_port < 0)
                getDialogFactory().createDialog(getParentWindow(), getText(93130001)).setVisible(true);

            // resolveHost receives the page's host inside an applet and null outside one.
            _host = _config.resolveHost(_host);

            final String trustedCertName = _config.getTrustedCertName();
            // A missing or unloadable trusted certificate is only logged here; it shows up later
            // when verifySecRouterCert compares the server certificate.
            if (trustedCertName == null)
                Logger.log("No SecAppServer TLS cert configured.");
            else
                try
                    {
                    _trustedCert = loadCertificate(trustedCertName);
                    }
                catch (Exception e)
                    {
                    Logger.warning("Trusted SecRouter certificate " + trustedCertName + " not found in download location: " + e);
                    }

            // The card manager is created last and receives this session.
            _cardMgr = new CardManager(this);
            }

    public String[] listCardReaders() throws SeltaToException
        {
        return _cardMgr.listCardReaders();
        }

    private final void loadProperties() throws SeltaToException
        {
        try
            {
            // Only used when no Properties were given; any read failure becomes a
            // SeltaToException.
            final byte[] props = loadArchiveEntry("SecAuthenticator.properties");
            _config.loadProperties(props);
            }
        catch (IOException ioe)
            {
            throw
            new
            SeltaToException("Could not load properties SecAuthenticator.properties from program archive SecAuthenticator.jar: " + ioe);
            }
        }

    /**
     * A vanished archive is reported as IOException, so callers handle it like any other read
     * failure.
     */
    @Override
    public byte[] loadArchiveEntry(final String path) throws IOException
        {
        final JarArchive arch = getArchive();
        if (arch == null)
            throw new IOException("Program archive has vanished.");
        return arch.readEntry(path);
        }

    @Override
    protected void loadResourceJar() throws SeltaToException
        {
        // The jar bytes, whether fetched from the server or read through the resource loader, are
        // wrapped in a JarArchive; any failure is logged and rethrown as SeltaToException with its
        // message.
        try
            {
            setArchive(new JarArchive(loadSeltaToJar()));
            }
        catch (Exception e)
            {
            Logger.logException(e);
            throw
            new SeltaToException("Cannot load SecSigner.jar as JAR resource: " + e.getMessage());
            }
        }

    /**
     * Loads SecAuthenticator.jar, in an applet from the server, otherwise
     * with the resource loader.
     */
    private final byte[] loadSeltaToJar() throws IOException
        {
        Logger.info("Using SecAuthenticator.jar as resource JAR.");
        final byte[] classSetData;

        if (isApplet())
            classSetData = openResource("SecAuthenticator.jar").getBody();
        else
            classSetData = new ResourceLoader().readResource("SecAuthenticator.jar");
        return classSetData;
        }

    /**
     * In an applet this uses the superclass' method.
     * Otherwise the file is read from the local drive, relative to the base
     * path if one is set.
     */
    @Override
    public HttpResult openResource(String name) throws IOException
        {
        if (isApplet())
            return super.openResource(name);
        else
            {
            // A set base path is joined with a slash; for example, base "data" and name "x.jar"
            // give "data/x.jar".
            if (null != super.baseUrl)
                name = super.baseUrl+ "/" + name;
            Logger.info("Loading file: " + name);
            return new HttpResult(ResourceLoader.readFile(name), null, null);
            }
        }

    /**
     * Loads a certificate. In an applet it is fetched relative to the applet,
     * otherwise it is read from the base path or the current directory if it
     * exists there, else fetched by the resource loader.
     * @param name	The name of the file to be loaded, which could be
     * a name relative to the base URL or the full URL */

    private final byte[] loadCertificate(final String name) throws IOException
        {
        HttpResult hr;
        if (null != getApplet())
            hr = new ResourceLoader().fetch(LdapUrl.toUrl(getApplet()), name);
        else
            {
            File f;
            if (null != super.baseUrl)
                f = new File(new File(baseUrl), name);
            else
                f = new File(name);
            // A local copy wins, and the resource loader is asked only when the file does not
            // exist.
            if (f.exists())
                return ResourceLoader.readFile(f.getPath());
            else
                hr = new ResourceLoader().fetch(null, name, false);
            }
        return hr.getBody();
        }

    public final AuthConfig getConfig()
        {
        return _config;
        }

    public void addCardListener(CardListener cl)
        {
        _cardMgr.addCardListener(cl);
        }

    public void startCardMonitor()
        {
        _cardMgr.startCardMonitor();
        }

    public SmartCard getSmartCard() throws SeltaToException
        {
        return _cardMgr.getSmartCard();
        }

    public boolean hasCard()
        {
        return _cardMgr.hasCard();
        }

    /**
     * Logs in with the given card reader. The reader name is stored in the
     * user directory if no preferred reader is set in the registry.
     */
    public void loginWithCardReader(final String readerName) throws SeltaToException, IOException
        {
        boolean withReason = false;
        boolean eSign = false;
        String eSignLabel = null;
        CardReaderSpec readerSpec = null;
        boolean initWinLogon = false;
        boolean initAppl = true;
        boolean initDialog = true;
        CardIdentity cardId = null;
        CardDetails currentCard = null;
        CardFilter cardFilter = null;
        // The card manager stores the chosen reader name only when the registry has no preferred
        // reader. All other login options are fixed: no card filter, reader spec, card identity or
        // current card, no WinLogon, eSign or reason, and application and dialog initialization
        // switched on.
        boolean updatePreferredReader = readRegistryReader() == null;
        Logger.log("Store reader name in user dir: " + updatePreferredReader);
        _cardMgr.loginWithReader(cardFilter, readerName,
                                 initWinLogon, initAppl, initDialog, withReason,
                                 eSign,
                                 eSignLabel, readerSpec, cardId, updatePreferredReader, currentCard);
        }

    public void loginToCard(final CardTarget targetCard, final String nick)
            throws SeltaToException, IOException
        {
        _cardMgr.loginToCard(targetCard, nick, null, null);
        }

    /**
     * Returns true while the card in slot 0 still waits for the PIN of its
     * authentication and decryption keys.
     */
    public boolean needsPin()
        {
        return _cardMgr.getSlot(0).isDecryptionPinRequired();
        }

    public void authenticateWithPin(String pin) throws SeltaToException
        {
        _cardMgr.getSlot(0).activate(_cardMgr, true, pin, false);
        }

    public void runTerminalAuth(AuthorizationTemplate cvToSend, String pin) throws SeltaToException
        {
        // Only slot 0 is used, and its card must be an NpaCard or the cast fails with
        // ClassCastException.
        CardSlot slot = _cardMgr.getSlot(0);
        PinCode _pinUi = null;
        final NpaCard card = (NpaCard)slot.getCard();
        try
            {
            // With no PIN, PACE runs on a LoginWorker and the reader takes the PIN; with a PIN,
            // PACE runs on this thread and also receives _terminalData.
            if (null == pin)
                {
                // PIN is entered at the reader while the dialog is shown
                _pinUi =
                        getDialogFactory().createPinDialog(getParentWindow(),
                                                           null,
                                                           card.getMinPinLength(), card.getMaxPinLength(),
                                                           card.getCredentialName(), true, true);

                final LoginWorker lw =
                        new LoginWorker(card, cvToSend, _pinUi);
                    {
                    // The worker starts before the dialog is shown and disposes the dialog itself
                    // when PACE ends.
                    lw.start();
                    _pinUi.show();
                    }
                // The dialog may close before PACE is done, so the worker is waited for.
                try
                    {
                    lw.join();
                    }
                catch (InterruptedException e)
                    {
                    throw new SeltaToException("Interrupted while waiting for PACE: " + e.getMessage());
                    }
                // Rethrows on this thread a SeltaToException that the worker caught.
                _authResult = lw.getResult();
                }
            else
                {
                _authResult = card.establishPace(cvToSend, new PinCredentials(pin),
                        _terminalData);
                }
            }
        catch (SeltaToException e)
            {
            // Any SeltaToException is shown to the user after text 93000001 and then rethrown
            // unchanged.
            getDialogFactory().createDialog(getParentWindow(), getText(93000001) + e.getMessage()).setVisible(true);
            throw e;
            }
        finally
            {
            // On every exit path the PIN dialog, if one was created, is disposed here as well.
            if (null != _pinUi)
                _pinUi.dispose();
            }
        }

    /**
     * The steps must run in this order, because each card or SecRouter step uses the previous
     * result: terminal auth start, SecRouter reply, terminal auth completion, reading the card
     * security data, chip auth, passive auth, then the command loop. Each card step's failure
     * becomes a SeltaToException named after that step.
     */
    public SessionToken performAuthentication(NpaCard card) throws SeltaToException
        {
        byte[] challenge = null;
        try
            {
            // Requires _authResult from runTerminalAuth and _cvCerts from loadCvCertificates; the
            // card returns the challenge that is sent to the server next.
            challenge = card.performTerminalAuth(_authResult, _cvCerts);
            }
        catch (Exception ex)
            {
            Logger.logException(ex);
            throw new SeltaToException("Terminal authentication start failed: " + ex.getMessage());
            }

        // The reply carries the remote coordinate, auxiliary data, authentication token and the
        // server's ephemeral key used below. Errors from sendMessage propagate as SeltaToException
        // without the step wrapping used for card calls.
        final EpaTerminalAuthResponse taResp =
                (EpaTerminalAuthResponse)sendMessage(
                        new EpaTerminalAuthRequest(_authResult.getEphemeralPublicKey(),
                                                   _authResult.getCardAccess(), challenge));

        try
            {
            card.initTerminalAuth(taResp.getRemoteXCoordinate(), taResp.
                                  getAuxiliaryData(),
                                  taResp.getAuthToken(), _cvCerts);
            }
        catch (Exception ex)
            {
            Logger.logException(ex);
            throw new SeltaToException("Terminal authentication failed: " + ex.getMessage());
            }

        byte [] sod;
        try
            {
            // The card security data read here is sent in the passive authentication request
            // below, which is why its failure is reported under that name.
            sod = card.readCardSecurity();
            }
        catch (Exception ex)
            {
            Logger.logException(ex);
            throw new SeltaToException("Passive authentication failed: " + ex.getMessage());
            }

        final ByteArrayPair cardKey;
        try
            {
            // Chip authentication uses the server's ephemeral key from the terminal-auth reply;
            // both halves of the returned pair go into the next request.
            cardKey = card.performChipAuth(taResp.getRemoteEphemeralKey());
            }
        catch (Exception ex)
            {
            Logger.logException(ex);
            throw new SeltaToException("Chip authentication failed: " + ex.getMessage());
            }

// Passive authentication
        EpaGetNextCommandApduResponse epaProResp =
                (EpaGetNextCommandApduResponse)sendMessage(
                        new PassiveAuthRequest(_authResult.getEphemeralPublicKey(), sod,
                                               cardKey.getFirst(), cardKey.getSecond()));

        // SecRouter sends card commands until it has read the card
        for (; ; )
            {
            byte[] command = epaProResp.getNextApdu();

            // The loop has no round limit on this side, and only a null command from the server
            // ends it.
            if (null == command)
                {
                Logger.info(
                        "SecRouter has finished reading the electronic identity card.");
                // The token's session ID is the ephemeral public key, and its session key is the
                // session cookie of the last answer.
                return new SessionToken(_authResult.getEphemeralPublicKey(),
                                        epaProResp.getSessionCookie());
                }

            // Each command from SecRouter goes through card.sendCommand(), and the result is sent
            // back in the next request.
            command = card.sendCommand(command);
            // Every request in the loop is keyed by the same ephemeral public key from the PACE
            // result.
            epaProResp = (EpaGetNextCommandApduResponse)sendMessage(
                    new
                    EpaGetNextCommandApduRequest(_authResult.getEphemeralPublicKey(), command));
            }
        }

    public byte[] signData(byte[] clearText, boolean preferOaep)
            throws SeltaToException
        {
        return _cardMgr.sign(clearText, preferOaep);
        }

    /** Returns the default certificate of the smart card as the only entry. */
    public CardCertificate[] getCardCertificates() throws SeltaToException
        {
        return new CardCertificate[]
            {_cardMgr.getDefaultCertificate()};
        }

    /** Returned is the number of days the certificate will still be valid,
     * or -1 if it is not available. */
    public int getDaysUntilExpiry()
        {
        try
            {
            final long now = new Date().getTime();
            final CardCertificate[] cc = getCardCertificates();
            final CardCertificate c = null == cc ? null : cc[0];
            if (null == c)
                return -1;
            // Integer division truncates toward zero. For example, 36 hours left gives 1, 12 hours
            // past expiry gives 0, and 36 hours past expiry gives -1.
            return (int)((c.getExpiryDate().getTime() - now) / 1000 / 3600 / 24); //ms -> s -> h -> d
            }
        catch (Exception e)
            {
//			unable to get the expiry date of the list of certificate
            Logger.logException(e);
            // Any exception during the lookup is logged and reported as -1.
            return -1;
            }
        }

    /**
     * Returns true once PACE with the eID card has succeeded.
     */
    public boolean isAuthenticated()
        {
        return null != _authResult;
        }

    public void setSessionToken(SessionToken token)
        {
        _sessionToken = token;
        }

    public void startSessionLogin(SessionToken token)
        {
        // isAlias false selects the session-cookie branch of fetchLoginCookie, and signItem false
        // is passed on as the preferOaep flag of signData.
        final boolean isAlias = false,
                signItem = false;
    
        try
           {
            fetchLoginCookie(token, signItem, isAlias);
           }
         catch (SeltaToException se)
            {
            // Status 9 is handled as a cancel through onCancel; any other status is logged and
            // shown as a generic login error dialog in German.
            switch(se.getStatus())
            
               {
               case 9:
                  onCancel();
                  break;
                
               default:
                  Logger.logException(se);
                  getDialogFactory().createInfoDialog(getParentWindow(), 
                                                "Anmeldefehler",
                                                "Ihre Anmeldung konnte zur Zeit nicht durchgef\u00fchrt werden, " +
                                                "bitte versuchen Sie es sp\u00e4ter nochmals.").show();
               
               }
            }
        catch (Exception se)
           {
           // Any other exception gets the same logging and error dialog.
           Logger.logException(se);
           getDialogFactory().createInfoDialog(getParentWindow(), 
                                         "Anmeldefehler",
                                         "Ihre Anmeldung konnte zur Zeit nicht durchgef\u00fchrt werden, " +
                                         "bitte versuchen Sie es sp\u00e4ter nochmals.").show();
           }
        }

    public String fetchLoginCookie(SessionToken token, boolean signItem, boolean usernameCookie)
           throws IOException, SeltaToException
        {
        String frontServer;
        // The front server address ends every login path. Inside an applet it is the page URL cut
        // before the scLogin marker, so a page ending in "/app/~~~scLogin~~x" becomes the part up
        // to "/app/"; a marker at index 0 is not cut, because only positive indexes count. Outside
        // an applet it is https with the resolved host.
        if (isApplet())
            {
            frontServer = getApplet().getDocumentBase().toString();
            final int max = frontServer.indexOf("~~~scLogin~~");
            if (max > 0)
                frontServer = frontServer.substring(0, max);
            }
        else
            frontServer = "https://" + _host + "/";

        Logger.log("Start login at SecRouter " + _host + ":" + _port);

        // The same timeout value of 60 is used for every connection here; its unit is set by
        // UrlHttpConnection.
        final int timeout = 60;
        String frontCgiUrl;
       
/*---------------------------------------------------------------------*
 * Prepare signed challenge
 *---------------------------------------------------------------------*/
        if(token == null)
         {
         byte[] cert = _cardMgr.getDefaultCertificate().getCertificateBytes();

         final HashBuilder sha1ForLog = new HashBuilder();
         // Hash nur fuer die Log-Ausgabe
         sha1ForLog.update(cert);
         Logger.log("Sending request for user certificate with hash " +
                HexUtil.toHex(sha1ForLog.digest()) +
                " to SecRouter.");

         UrlHttpConnection urc =
                new
                UrlHttpConnection("https://" + _host + ":" + _port +
                     "/~~~secAuthenticator~~~Login2~~~",
                     timeout, cert,
                     "application/octet-stream");
     
         urc.sendRequest();
     
         // check the SecRouter certificate before the response is used
         verifySecRouterCert(urc.getServerCertificate());
     
         // The challenge text is kept as received for the path, and a normalized, decoded copy is
         // what the card signs.
         final String challengeText = new String(urc.readResponse().getBody(), "UTF-8");

         final byte[] normedChallenge =
                Base64Decoder.normalize(challengeText);

         final byte[] rawChallenge = Base64.decode(normedChallenge);
     
         final byte[] challengeSignature;
         try
            {
            // A signing failure of any type is logged and rethrown as SeltaToException with its
            // message.
            challengeSignature =
                    signData(rawChallenge, signItem);
            }
         catch (Exception ex)
             {
             Logger.logException(ex);
            
             throw new SeltaToException("Cannot sign the session ID from SecRouter: " +
                   ex.getMessage());
            }
        
         // The signature is Base64 encoded and then URL encoded, because Base64 output may contain
         // '+', '/' and '=', which must not be taken as path syntax.
         final String encChallengeSig =
                URLEncoder.encode(new String(Base64.encode(challengeSignature,
                                false),
                              "UTF-8"), "UTF-8");

         frontCgiUrl = "/"+challengeText+"/"+encChallengeSig+"/"+frontServer;
         }
      else
        {
 
       // With a token, the eID path encodes the session key and session id the same way; the path
       // is marker, then id, then key, then front server.
       final String encSessionKey =
             URLEncoder.encode(new String(Base64.encode(token.getSessionKey(),false),"UTF-8"),
                           "UTF-8");
  
       final String encSessionId =
              URLEncoder.encode(new String(Base64.encode(token.getSessionId(), false),"UTF-8"),
                           "UTF-8");
         
       frontCgiUrl = "/~~~epaSessionCookie~~~/" + encSessionId +"/"+ encSessionKey + "/" + frontServer;       
      }

// Redirect the browser
      Logger.log(
               "Redirecting the browser to SecRouter's login URL with the signed challenge value: " +
                frontCgiUrl);

      // Inside an applet the browser is sent to the relative login path in the configured frame,
      // and null is returned without reading any cookie.
      if (isApplet())
    	  {
    	  final String frame = getConfig().getTargetFrame();
          Logger.log("targetFrame="+frame);
    	  showUrl(frontCgiUrl, frame);
    	  return null;
    	  }

      // Outside an applet the same login path is requested directly from the resolved host and
      // port, with no request body.
      final UrlHttpConnection urc =
             new
             UrlHttpConnection("https://" + _host + ":" + _port + frontCgiUrl, timeout,
								null, null);

      final String resp = new String(urc.readResponse().getBody(), "UTF-8");
      
	  // The body is read first, but it is searched for the redirect only after the server
	  // certificate has passed.
	  verifySecRouterCert(urc.getServerCertificate());

// Pattern to find a redirect in the HTML of the response
       final String redirPattern = "<meta http-equiv=\"refresh\" content=\"", 
                 redirEndPattern = "; URL=";
       
       // The redirect is accepted only within tight bounds: the meta tag must start within the
       // first 20 characters, "; URL=" must follow within 20 characters of the content start, and
       // the URL must end with a quote and bracket within 500 characters. For example, a body
       // starting with the tag, content "0; URL=" and a 40-character URL passes, while a tag at
       // position 25 ends in "No redirect found".
       final int start = resp.indexOf(redirPattern);
       int end = start+redirPattern.length();       
       if (0 <= start && 20 >= start)
           {
           final int contentStart = end;
           end = resp.indexOf(redirEndPattern, contentStart);
           if (0 <= end && end - contentStart <= 20)
               {
               
               final int start2 = end+redirEndPattern.length();

               end = resp.indexOf("\">", start2 );

               if (0 <= end && end - start2 <= 500)
                   {
                   final String url = resp.substring(start2, end);

                   Logger.log("Redirected to the Websphere server at \"" +
                                             url+"\"");
                             
                   // With usernameCookie, the username cookie of the first response is forwarded
                   // to the redirect URL and that URL's LtpaToken cookie is returned; without it,
                   // the session cookie of the first response is returned. Each missing cookie
                   // becomes SeltaToException.
                   if(usernameCookie)
                      {               
						String nickname;
					   try{
						   nickname = urc.getCookie("secrouter-username");
						   
					      }
					   catch(Exception e)
						  {
						  throw new SeltaToException("Could not get signed username cookie from "+
												   "SecRouter's response to the signed challenge: " + e.getMessage());
					      }
					   Logger.log("Received signed username cookie from SecRouter: \"" +
									   nickname + "\"");

					   final UrlHttpConnection urc2 =
                                                new UrlHttpConnection(url, timeout, null, null);
					   urc2.addHeader("Cookie", "secrouter-username=" + nickname);

					   // Redirects are not followed, so the cookie is read from the redirect
					   // target's own response.
					   urc2.setFollowRedirects(false);

					   String reply;
					   try{
						  reply = urc2.getCookie("LtpaToken");
						  
					      }
					   catch(Exception e)
						  {
						  throw new SeltaToException("Could not get LTPA token cookie from "+
												   "Websphere's response to the SecRouter cookie: " + e.getMessage());
					      }
					   Logger.log("Received LTPA token cookie from Websphere: \"" +
									   reply + "\"");
					   return reply;
                      }
                   else // !usernameCookie
                      {
						String reply;
					   try{
						   reply = urc.getCookie("secrouter-session");
					      }
					   catch(Exception e)
						  {
						  throw new SeltaToException("Could not get SecRouter's session cookie from "+
												   "SecRouter's response to the signed challenge: " + e.getMessage());
					      }
					   Logger.info("Received the session cookie from SecRouter: \"" +
									   reply + "\"");
					   return reply;
			          }
	              }
                  
              // Reached when the closing quote and bracket are missing or more than 500 characters
              // after the URL start; the whole response is logged.
              Logger.error("SecRouter's response to the signed challenge:\n" +
                              resp);
              throw new
                   SeltaToException("End of the URL not found in redirect in SecRouter's response to the signed challenge.");      
              }
           // Reached when "; URL=" is missing or lies more than 20 characters after the content
           // start.
           Logger.error("SecRouter's response to the signed challenge:\n" +
                           resp);
           throw new
                SeltaToException("Start of the URL not found in redirect in SecRouter's response to the signed challenge.");
           }
        // Reached when the meta tag is missing or starts after character 20.
        Logger.error("SecRouter's response to the signed challenge:\n" +
                        resp);
        throw new
             SeltaToException("No redirect found in SecRouter's response to the signed challenge.");
        }

    /** Loads the ePA permission CV certificates and the terminal data from SecRouter.
     */
    public void loadCvCertificates() throws SeltaToException
        {
        final GetPermissionCertResponse cp =
                (GetPermissionCertResponse)sendMessage(new GetPermissionCertRequest());

        final byte[][] certs = cp.getPermissionCerts();
        // Parsing stops at the first certificate that fails. The error is logged and shown in a
        // dialog, entries from that index on stay null, and _terminalData is still stored.
        _cvCerts = new CvCertificate[certs.length];
        String slog = null;
        try
            {
            for (int i = 0; i < certs.length; i++)
                _cvCerts[i] = new CvCertificate(certs[i]);
            }
        catch (Exception e)
            {
            Logger.logException(e);
            slog = "Could not parse an ePA permission CV cert of SecRouter: " +
                    e.getMessage();
            Logger.error(slog);
            getDialogFactory().createDialog(getParentWindow(), slog).setVisible(true);
            }
        _terminalData = cp.getDescription();
        }

    public CvCertificate getCvCertificate()
        {
        // Both getters read entry 0, so loadCvCertificates must have run and returned at least one
        // certificate.
        return _cvCerts[0];
        }

    public AuthorizationTemplate getCvRequestInfo() throws ParseException
        {
        return _cvCerts[0].getHolderAuthorization();
        }

    public byte[] getTerminalData()
        {
        return _terminalData;
        }

    public String getUserName()
        {
        return _userName;
        }

    public void setUserName(String userName)
        {
        _userName = userName;
        }

    public SecRouterMessage sendMessage(SecRouterMessage req)
            throws SeltaToException
        {
        Logger.fine("Sending a message of type " + req.getTypeName() +
                          " to SecRouter " + _host + ":" + _port);
        UrlHttpConnection uc = null;
        final int timeout = 60;
        try
            {
            // Every message goes to one fixed path on the resolved host and port as an
            // octet-stream body; a send failure becomes SeltaToException.
            uc = new UrlHttpConnection("https://" + _host + ":" + _port +
                                            "/~~~SecRouterMsg~~~",
                                            timeout, req.encode(),
                                            "application/octet-stream");
            uc.sendRequest();
            }
        catch (IOException io)
            {
            throw
            new SeltaToException("Could not send a message to SecRouter: " + io.getMessage());
            }
        // The server certificate is checked before the response is parsed, so an unmatched
        // certificate fails here with SeltaToException.
        verifySecRouterCert(uc.getServerCertificate());

        SecRouterMessage resp = null;
        try
            {
            // Any read or parse error is logged and rethrown as SeltaToException. Callers cast the
            // parsed result to the reply type they expect.
            resp = SecRouterMessage.parse(uc.readResponse().getBody());
            }
        catch (Exception ex)
            {
            final String errorMsg = "Could not read or parse the response message from SecRouter: " +
                    ex.toString();
            Logger.logException(ex);
            Logger.error(errorMsg);
            throw new SeltaToException(errorMsg);
            }
        Logger.fine("Received a message of type " + resp.getTypeName() +
                          " from SecRouter.");
        return resp;
        }

    /**
     * Verify that the certificate of the secRouter is the trusted one
     */
    private final void verifySecRouterCert(final byte[] cert) throws
            SeltaToException
        {
        // Parsing is only for the log text; a parse failure is logged and the check below still
        // runs on the raw bytes.
        CardCertificate certInfo = null;
        try
            {
            certInfo = new CardCertificate(cert);
            }
        catch (Exception e)
            {
            Logger.logException(e);
            }

        // The decision rests only on Crypto.matches between the raw server bytes and _trustedCert.
        if (!Crypto.matches(cert, _trustedCert))
            {
            // The message tells a configured but different certificate apart from one that was
            // never loaded; both cases throw SeltaToException.
            final boolean hasTrustedCert = _trustedCert != null &&
                    _trustedCert.length > 0;

            final String slog = hasTrustedCert ?
                    "SecRouter sent untrusted certificate " :
                    "SecRouter's certificate not accepted, because no trusted certificate was configured or the configured URL failed. See above in the log.";
            Logger.log(slog + (hasTrustedCert && null != certInfo ?
                                     certInfo.toString() : ""), 0);
            throw new SeltaToException(slog);
            }
        else
            {
            Logger.log("SecRouter cert of " +
                             (null == certInfo ? "unknown subject" : certInfo.getSubject().getName()) + " ok.",
                             20);
            }
        }

    public byte[] encryptData(byte[] data) throws SeltaToException
        {
        // The data are encrypted for exactly one recipient, the inserted card's own certificate,
        // using the card manager's random source and the configured cipher.
        final Random rnd = _cardMgr.getRandom();
        final int cipherId = getConfig().getCipherId();
        return CipherEncryptor.encrypt(data, new byte[][]
                                        {_cardMgr.getCardCertificate().getCertificateBytes()}, rnd, cipherId);
        }

    public byte[] decryptData(byte[] ciphertext, boolean preferOaep)
            throws SeltaToException
        {
        EncryptedPayload payload;
        try
            {
            // The ciphertext is read as ASN.1 and parsed into a payload; decoding errors and
            // running out of memory both become SeltaToException.
            final Asn1Sequence root =
                    (Asn1Sequence)Asn1Reader.read(ciphertext);
            final PayloadParser ep =
                    new
                    PayloadParser(root);
            payload = (EncryptedPayload)ep.parse();
            }
        catch (Exception ex)
            {
            Logger.logException(ex);
            throw new SeltaToException("The encrypted data could not be decoded: " + ex.getMessage());
            }
        catch (OutOfMemoryError oom)
            {
            Logger.logException(oom);
            throw new SeltaToException("Not enough memory available to decode the encrypted data: " + oom.getMessage());
            }

        // The recipients are searched for the entry whose issuer and serial number equal the card
        // certificate's; the first match wins, and -1 means none matched.
        int keyIndex = -1;
        final CardCertificate cardCert = _cardMgr.getCardCertificate();
        for (int i = 0; i < payload.getRecipientCount(); i++)
            {
            Logger.log("Wanted issuer=" + payload.getIssuer(i).getName() +
                             ", SN=" + payload.getSerialNumber(i));
            if (cardCert.getIssuer().
                    equals(payload.getIssuer(i)) &&
                    cardCert.getSerialNumber().equals(payload.getSerialNumber(i)))
                {
                keyIndex = i;
                break;
                }
            }

        if (0 > keyIndex)
            {
            throw new SeltaToException(
                    "The encrypted data are not encrypted for the inserted smart card but for issuer=" +
                    cardCert.getIssuer().getName() + ", SN=" + cardCert.getSerialNumber());
            }

        byte[] cipherKey = payload.getEncryptedKey(keyIndex);

        // Only the wrapped key is decrypted on the card, and the payload then decrypts the data
        // with that key.
        final byte[] decKey = _cardMgr.decryptKey(cipherKey, preferOaep);
        try
            {
            return payload.decrypt(decKey);
            }
        catch (Exception ex)
            {
            Logger.logException(ex);
            throw new SeltaToException("Decryption failed: " + ex.getMessage());
            }
        }

    /**
     * Returns the preferred card reader name from the registry if set,
     * otherwise the card reader name of the card manager.
     */
    public String getCardReaderName()
        {
        final String registryReader = readRegistryReader();
        // A null card manager also gives null.
        return null != registryReader ?
                registryReader :
                null == _cardMgr ? null : _cardMgr.getCardReaderName();
        }

    /**
     * Reads the name of the preferred smart card reader from the registry
     * value preferredCardReader, or returns null if it is not set.
     */
    private final String readRegistryReader()
        {
        final WinTools wt = getWinTools();
        // Zero marks a key that was never opened, so the finally block closes only a key that was
        // opened.
        long regHKey = 0;
        final String keyName = "SOFTWARE\\WelroRen\\SecAuthenticator\\WinLogon";
        final String valueName = "preferredCardReader";
        try
            {
            // HKEY_LOCAL_MACHINE
            regHKey = wt.regOpenKeyEx(-2147483646L,
                                          keyName, 1L);

            // Any exception from opening or reading is logged at fine level and treated as no
            // preferred reader, so null is returned.
            return wt.regQueryValueEx(regHKey, valueName);
            }
        catch (Exception e)
            {
            Logger.fine(
                    "No preferred card reader's name set in the registry at HKEY_LOCAL_MACHINE\\" +
                    keyName + "\\" + valueName + ": " + e.toString());
            }
        finally
            {
            if (0 != regHKey)
                {
                try
                    {
                    wt.regCloseKey(regHKey);
                    }
                catch (Exception e)
                    {
                    // A failure to close the key is only logged and does not change the result.
                    Logger.log("Cannot close preferred card reader reg-HKEY: " +
                                     e.toString());
                    }
                }
            }
        return null;
        }

    public void lookupCardAtLdapServers(String cardId)
            throws SecAuthenticatorException
        {
        new
                LdapRegistryLookup(getWinTools()).storeAttributeFromServers(cardId, this);
        }

    public String lookupShortNameInLocalRegistry(String cardId)
            throws SecAuthenticatorException
        {
        return new
                LdapRegistryLookup(getWinTools()).lookupCachedValue(cardId);
        }

    public String verifyPinGetCardId(byte[] pin) throws SeltaToException
        {
        // The card must exist and implement CertificateReader; otherwise SeltaToException is
        // thrown before any PIN is sent.
        final SmartCard card = getSmartCard();
        if (null == card)
            {
            throw
            new SeltaToException("Smart card is still null in verifyPinGetCardId()");
            }
        if (!

            (card instanceof CertificateReader)
                

        )
            throw
            new SeltaToException("This smart card does not have an authentication PIN.");
        final CertificateReader crcard = (CertificateReader)card;
        Logger.log("Sending the given authentication PIN to the smart card.");
        try
            {
            crcard.verifyPin(pin);
            }
        catch (Exception e)
            {
            // The card's status is kept when the cause is a SeltaToException, and -1 is used
            // otherwise.
            throw
            new
            SeltaToException(e instanceof SeltaToException ? ((SeltaToException)e).getStatus() : -1,
                             "Supplied authentication PIN could not be verified: " + e.getMessage());
            }
        Logger.log("The given authentication PIN was accepted by the smart card.");
        final byte[] carddata = card.getCardNumber();

        if (null == carddata)
            throw new SeltaToException("This smart card has no card number.");
        // The card number must be exactly 14 bytes long before the id is cut from it with offset 5
        // and 8.
        if (14 != carddata.length)
            throw
            new
            SeltaToException("This smart card's card number is " + carddata.length +
                             " bytes long.");
        return HexUtil.toHex(carddata, 5, 8);
        }

    public void changeAuthPin(byte[] oldPin, byte[] newPin)
            throws SeltaToException
        {
        final SmartCard card = getSmartCard();
        if (null == card)
            throw
            new SeltaToException("Smart card is still null in changeAuthPin()");
        if (!

            (card instanceof CertificateReader)
                

        )
            throw
            new SeltaToException("This smart card does not have an authentication PIN.");
        final CertificateReader crcard = (CertificateReader)card;
        Logger.
                log("Sending the given old and new authentication PINs to the smart card.");
        try
            {
            // Only CardStatusException is converted to SeltaToException; anything else propagates
            // unchanged.
            crcard.changePin(oldPin, newPin);
            }
        catch (CardStatusException e)
            {
            throw
            new SeltaToException("Authentication PIN could not be changed: " +
                                 e.getMessage());
            }
        Logger.log("The authentication PIN of the smart card was changed.");
        }

    /**
     * Sets the URL and target frame shown when the user cancels.
     */
    public void setCancelUrl(String url, String target)
        {
        _cancelUrl = url;
        _cancelTarget = target;
        }

    public void setErrorUrl(String url, String target)
        {
        // A null error URL makes onError only log the message.
        _errorUrl = url;
        _errorTarget = target;
        }

    /**
     * Calls cancel() of the authenticator and shows the cancel URL, if configured.
     */
    public void onCancel()
        {
        Logger.log("SecAuthenticator cancelled");
        // The authenticator is cancelled even when no cancel URL is set.
        _authenticator.cancel();
        if (null != _cancelUrl)
            {
            Logger.log("show CancelURL: "+_cancelUrl);
            showUrl(_cancelUrl, _cancelTarget);
            }
        }

    public void onError(String msg)
        {
        Logger.log("SecAuthenticator error: "+msg);
        if (null != _errorUrl)
            {
            Logger.log("show ErrorURL: "+_errorUrl);
            showUrl(_errorUrl, _errorTarget);
            }
        }



    /**
     * Establishes PACE with the PIN entered at the reader in its own thread
     * and disposes the PIN dialog when done.
     */
    class LoginWorker extends Thread
        {
        AuthorizationTemplate request;
        NpaCard card;
        PinCode dialog;
        AuthResult result;
        /**
         * Read by getResult on the waiting thread after join.
         */
        SeltaToException error;

        public LoginWorker(NpaCard card,
                           AuthorizationTemplate request, PinCode dialog)
            {
            // As a daemon thread, a PACE call that never returns does not keep the JVM running.
            setDaemon(true);
            this.card = card;
            this.request = request;
            this.dialog = dialog;
            }

        @Override
        public void run()
            {
            try
                {
                // Unlike the direct path, no terminal data is passed, and the null PIN leaves PIN
                // entry to the reader.
                result =
                        card.establishPace(request,
                                                   new PinCredentials(null), null);
                }
            catch (SeltaToException ex)
                {
                // Only SeltaToException is kept for getResult(); other exceptions end the thread,
                // and the dialog is still disposed.
                error = ex;
                }
            finally
                {
                dialog.dispose();
                }
            }

        public AuthResult getResult() throws SeltaToException
            {
            // Call only after join(); the thread's end makes its fields visible to the caller
            // without further synchronization.
            if (null != error)
                throw error;
            return result;
            }
        }

    }
