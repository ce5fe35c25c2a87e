/*
 * Keeps one TLS socket to a host and exchanges framed messages over it. initWithAddress opens the
 * socket and starts two threads. messageReader parses incoming frames with readMessage and adds
 * them to a linked queue guarded by _lockList, which callers drain with getMessage. The
 * sendMessage overloads encode frames into Buffers and add them to a second queue guarded by
 * _lockBuffer, which messageWriter writes to the socket. destroy stops both loops, empties both
 * queues and closes the socket. Each frame is a 4-byte header, an optional length int, the shorts,
 * then the payload.
 */
package com.cybenex.PhoneMyPC;

import android.util.Log;

import com.cybenex.PhoneMyPC.Components.Buffer;
import com.cybenex.PhoneMyPC.Components.ShortBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

class Conn
{
	static final String TAG = "Conn";
    public Socket _client = null;
    private OutputStream _output = null;
    private InputStream _input = null;

    /**
     * Head and tail of the incoming queue, linked through Message.queue_next. _lockList guards
     * them and is also the wait/notify monitor that getMessage blocks on.
     */
    private Message _first = null, _last = null;

    private Object _lockList = new Object();

    /**
     * _readBuffer holds received bytes not yet parsed, and _sz counts the valid bytes at its
     * start. consume shifts the rest to the front, so a frame always begins at index 0.
     */
    private byte[] _readBuffer;
    private int _sz;

    private Thread _readThread = null;

    /**
     * Set to true only after both streams exist and both threads have started. destroy's closing
     * thread sets it back to false.
     */
    public boolean connected = false;

    /**
     * Nothing in this class ever clears this flag, so after destroy the instance cannot reconnect;
     * its loops would exit at once.
     */
    private boolean _destroying = false;

    String _address = "";
    public String _name = "";

    /**
     * Outgoing queue, linked through Buffer.next and guarded by _lockBuffer.
     */
    Buffer _firstBuffer = null;
    Buffer _lastBuffer = null;
    Object _lockBuffer = new Object();

    public Conn() 
    {
    	// The largest short block, 255 shorts or 510 bytes, has to fit here whole, because
    	// readMessage state 3 waits for all of it at once. Payloads are copied out in pieces, so
    	// their size is not limited by this buffer.
    	_readBuffer = new byte[1600];
    	_sz = 0;
    	
    	Random random = new Random(System.currentTimeMillis());
        // Gives the instance a label made of a random int, seeded from the clock, followed by " -
        // ".
        _name = random.nextInt() + " - ";
    }

    /**
     * Blocks for up to timeout milliseconds while it connects. Callers check connected afterwards
     * to see whether it worked.
     */
    public void connect(InetAddress host, int port, int timeout) 
    {
        connected = false;

        final String address = host.getHostAddress();

        _address = address;
        
        initWithAddress(address, port, timeout, true);
    }
    /**
     * Does not clear connected itself, but initWithAddress does that first.
     */
    public void connect (String host, int port, int timeout) 
    {
        _address = host;
        
        initWithAddress(host, port, timeout, true);
    }
    
    /**
     * Any exception leads to destroy(). This includes the one thrown when getSslSocket could not
     * create a socket and _client is still null.
     */
    void initWithAddress(final String addr, final int port, final int timeout, boolean secure) 
    {
        connected = false;

        try{
            
            getSslSocket(addr, port, timeout, secure);

            if (_client.isConnected())
            {
            	try{
            		// Disables Nagle batching so that small frames, such as a 4-byte mouse header,
            		// go out at once. A failure here is ignored.
            		_client.setTcpNoDelay (true);
            	}catch(Exception ex){}
            	
            	
                _output = _client.getOutputStream();            	
                _input = _client.getInputStream();

                _readThread = new Thread(new messageReader());
                _readThread.start();
                
                // The writer thread is not kept in a field; it ends when destroy wakes it and it
                // sees _destroying.
                new Thread(new messageWriter()).start();
                
                connected = true;
            }
        } catch(Exception ex){
            this.destroy();
        }
    }

    /**
     * Sets _client only if the connect succeeds. Every exception is swallowed, so failure shows
     * only as _client being left unchanged.
     */
    private void getSslSocket(String host, int port, int timeout, boolean secure) 
    {
        try 
        {

            final SocketAddress saddr = new InetSocketAddress(host, port);

            if (secure)
            {
                // Secure mode: use the default factory with normal certificate checks
                SSLSocket sock = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
                sock.connect(saddr, timeout);

                _client = sock;
            }
            else
            {
                TrustManager[] trustAllCerts = new TrustManager[] { new javax.net.ssl.X509TrustManager()
                { 
                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() 
                    { 
                        return null;
                    }
                    @Override
                    public void checkServerTrusted(
                            X509Certificate[] chain, 
                            String authType) throws CertificateException {}

                    @Override
                    public void checkClientTrusted(
                            X509Certificate[] chain, 
                            String authType) throws CertificateException {}
                } 
                }; 

                try 
                {
                    SSLContext sc = SSLContext.getInstance("TLS"); 
                    sc.init(null, trustAllCerts, new java.security.SecureRandom()); 
                    SSLSocket sock = (SSLSocket)sc.getSocketFactory().createSocket();
                    sock.connect(saddr, timeout);

                    // No read timeout: reads block until data arrives
                    sock.setSoTimeout(0);
                    _client = sock;
                } 
                catch( Exception ex ) {
                }

            }
        } 
        catch (Exception e) 
        {
        }
    }

    /**
     * Returns the oldest queued message or null. A timeout of 0 never waits. Otherwise the method
     * waits at most once, for up to timeout milliseconds, and then checks the queue a second time.
     * For example, with timeout 500, an empty queue and a message arriving after 100 ms, the
     * reader's notify wakes this wait and the message is returned. It also returns null after
     * destroy or an interrupt.
     */
    public Message getMessage(long timeout)
    {
    	boolean didWait = false;
    	Message m = null;
    	synchronized(_lockList)
        {
    		while (!_destroying)
    		{
    	        if (_first != null)
    	        {
	                m = _first;
	                _first = _first.queue_next;
	
	                // Clearing the tail tells the reader that its next append starts a new list.
	                if (_first == null)
	                {
	                    _last = null;
	                }
	                
	                break;
    	        }

	            if ((timeout == 0) || didWait)
	            {
	            	break;
	            }

	            didWait = true;
	            try {
	                _lockList.wait(timeout);
	            } catch (InterruptedException e) {
	            	break;
	            }
    		}
        }
    	return m;
    }

    /**
     * The _destroying check makes a second call do nothing. Queued messages and unsent buffers are
     * destroyed rather than delivered. The socket is closed on a separate thread, so destroy
     * returns without waiting for the close, including when the reader thread calls it after an
     * error.
     */
    public void destroy() 
    {
    	if (!_destroying)
    	{
    		_destroying = true;

    		synchronized(_lockList)
	        {
               while (_first != null)
               {
                   _first.destroy();
                   _first = _first.queue_next;
               }

               _last = null;
               
               // Wakes one getMessage waiter, which then sees _destroying and returns null.
               _lockList.notify();
	        }
    		
    		synchronized(_lockBuffer)
	        {               
               Buffer b;
               while (_firstBuffer != null)
               {
                   b = _firstBuffer;
                   _firstBuffer = b.next;
                   b.destroy();
               }

               _lastBuffer = null;            
               
               // Wakes the writer, which leaves its loop because _destroying is now set.
               _lockBuffer.notify();
	        }
    		
			new Thread(new Runnable()
			{
				public void run()
				{
		    		connected = false;
		    		
		    		if (_client != null)
					{
						// Each shutdown and close step has its own try, so one failing does not
						// skip the others.
						try{ _client.shutdownOutput ();  }catch(Exception ex){}
						try{ _client.shutdownInput ();  }catch(Exception ex){}
						if (_output != null){ try{ _output.close(); } catch(Exception ex) {}}
						if (_input != null){ try{ _input.close(); } catch(Exception ex) {}}
						try{ _client.close(); } catch(Exception ex) {}
					}
		    		_client = null;
		    		_output = null;
					_input = null;
				} }).start();
    	}
        
        

    }

    /**
     * Holds _lockBuffer while it writes, so sendMessage callers block until the current queue has
     * been written out. It drains the whole queue, then waits for addBuffer's notify. A write
     * exception ends this thread.
     */
    private class messageWriter implements Runnable
    {
    	public void run()
		{			
			try
			{
                Buffer b;
                synchronized(_lockBuffer)
                {
                	while (!_destroying)
                	{
	                	while (!_destroying && _firstBuffer != null)
	                    {
	                		b = _firstBuffer;
	                		_firstBuffer = b.next;
	                        
	                		_output.write(b.data, 0, b.size);
	                		// The Buffer is released only after its bytes have been written.
	                		b.destroy();
	                    }
	                    
	                    // Clearing the tail makes addBuffer's next call start a new list.
	                    if (_firstBuffer == null)
	                    {
	                        _lastBuffer = null;
	                    }
	                    
						try {
							_lockBuffer.wait();
						} catch (InterruptedException e) {
							break;
						}
                	}
                }
			}
			catch(Exception ex){}
		}
    }
    
    private class messageReader implements Runnable 
    {
        public void run() 
        {
            // Clears leftover bytes and old queue links before parsing a new stream.
            _sz = 0;
            _last = _first = null;

            while (!_destroying)
            {
            	try{

	                Message msg = readMessage();

	                // readMessage returns null for an unknown format or while shutting down. The
	                // short sleep stops the loop from spinning.
	                if (msg != null)
	                {
	                	if (msg.Tag == Com.Tags.Ping_Request)
	                	{
	                		sendMessage(Com.Tags.Ping_Response);
	                		msg.destroy();
	                	}
	                	else
	                	{
		                    synchronized(_lockList)
		                    {
			                    if (_last == null)
			                    {
			                        _last = _first = msg;
			                    }
			                    else
			                    {
			                        _last.queue_next = msg;
			                        _last = msg;
			                    }	
			                    // Wakes one thread blocked in getMessage.
			                    _lockList.notify();
		                    }
	                	}
	                }
	                else
	                {	
	                	try {
	    					Thread.sleep(10);
	    				} catch (InterruptedException e1) {}
	                }
            	}
            	catch (Exception e)
            	{
            		// Any read or parse error ends the connection and this thread.
            		Log.e("WOW", e.toString());
            		Conn.this.destroy();
            		break;
            	}
            }
        }
    }

    public void sendMessage(int tag)
    {
    	// Frame example: tag 13 gives the header 0x3000000D, with format None and zero shorts, for
    	// 4 bytes in total.
    	Buffer b = Buffer.GetBuffer(4);

        Utility.PutInt(b.data, 0, 0x30000000 | tag);

        b.size = 4;

        addBuffer(b);
    }

    /**
     * Copies the first length bytes of data after an 8-byte prefix. For example, length 10 gives
     * an 18-byte Binary frame.
     */
    public void sendMessage(int tag, byte[] data, int length)
    {
    	Buffer b = Buffer.GetBuffer(length + 8);

        Utility.PutInt(b.data, 0, 0x32000000 | tag);
        Utility.PutInt(b.data, 4, length);

        System.arraycopy(data, 0, b.data, 8, length);
        b.size = length + 8;

        addBuffer(b);
    }
    public void sendMessage(int tag, byte[] data)
    {
        sendMessage(tag, data, data.length);
    }

    /**
     * << binds tighter than |, so the count goes into bits 16 to 23. With 3 shorts and tag 11 the
     * header is 0x3003000B and the frame is 10 bytes. More than 255 shorts would overflow into the
     * format byte.
     */
    public void sendMessage(int tag, short[] values)
    {
    	Buffer b = Buffer.GetBuffer(values.length * 2 + 4);

        Utility.PutInt(b.data, 0, 0x30000000 | values.length << 16 | tag);

        Utility.PutShortArray(b.data, 4, values);
        b.size = values.length * 2 + 4;

        addBuffer(b);
    }
    /**
     * The length int comes before the shorts, which is the order readMessage expects (state 1,
     * then state 3). The string is encoded with the platform default charset.
     */
    public void sendMessage(int tag, short[] shorts, String values)
    {
    	byte[] data = values.getBytes();

    	Buffer b = Buffer.GetBuffer(shorts.length * 2 + 8 + data.length);

        Utility.PutInt(b.data, 0, 0x31000000 | shorts.length << 16 | tag);
        Utility.PutInt(b.data, 4, data.length);

        Utility.PutShortArray(b.data, 8, shorts);
        System.arraycopy(data, 0, b.data, shorts.length * 2 + 8, data.length);

        b.size = shorts.length  * 2+ 8 + data.length;

        addBuffer(b);
    }
    public void sendMessage(int tag, String values)
    {
    	byte[] data = values.getBytes();

    	Buffer b = Buffer.GetBuffer(data.length + 8);

        Utility.PutInt(b.data, 0, 0x31000000 | tag);
        Utility.PutInt(b.data, 4, data.length);

        System.arraycopy(data, 0, b.data, 8, data.length);

        b.size = data.length + 8;

        addBuffer(b);
    }
    /**
     * Sends the map as "key:value" lines joined by newlines, in HashMap iteration order. The
     * substring drops the trailing newline; an empty map makes it substring(0, -1), which throws.
     */
    public void sendMessage(int tag, HashMap<String, String> vals)
    {
    	StringBuilder b = new StringBuilder();

        String[] keys = new String[vals.size()];
        vals.keySet().toArray(keys);

        for (int i = 0; i < keys.length; ++i)
        {
        	String key = keys[i];

            b.append(key);
            b.append(":");
            b.append(vals.get(key));
            b.append("\n");
        }

        String val = b.substring(0, b.length() - 1);

        sendMessage(tag, val);
    }
    /**
     * Same layout as the Text overload with shorts, but with format byte 0x32, and it copies only
     * the first length bytes of data.
     */
    public void sendMessage(int tag, short[] values, byte[] data, int length)
    {
    	Buffer b = Buffer.GetBuffer(values.length * 2 + 8 + length);

        Utility.PutInt(b.data, 0, 0x32000000 | values.length << 16 | tag);
        Utility.PutInt(b.data, 4, length);

        Utility.PutShortArray(b.data, 8, values);
        System.arraycopy(data, 0, b.data, values.length * 2 + 8, length);

        b.size = values.length  * 2+ 8 + length;

        addBuffer(b);
    }
    public void sendMessage(int tag, short[] values, byte[] data)
    {
    	sendMessage (tag, values, data, data.length);
    }

    /**
     * Adds the buffer at the tail and wakes the writer thread.
     */
    private void addBuffer(Buffer b)
    {
        synchronized(_lockBuffer)
        {
            if (_lastBuffer == null)
            {
                _lastBuffer = b;
                _firstBuffer = b;
            }
            else
            {
                _lastBuffer.next = b;
                _lastBuffer = b;
            }

            _lockBuffer.notify();
        }
    }

    private void read() throws Exception
    {
        try
        {
        	// Fills only the free space after _sz. A -1 result means end of stream and is turned
        	// into an exception that ends the reader loop.
        	int sz = _input.read(_readBuffer, _sz, _readBuffer.length - _sz);
        	
        	if (sz < 0)
        		throw new Exception("Connection closed");
        	else
        		_sz += sz;
        }
        catch (Exception ex)
        {
        	throw ex;
        }
    }

    /**
     * n must not exceed _sz. The bytes after n belong to the next field or frame and are kept.
     */
    private void consume(int n)
    {
        System.arraycopy(_readBuffer, n, _readBuffer, 0, _sz - n);
        _sz -= n;
    }

    /**
     * State machine: 0 reads the header, 1 the payload length, 3 the shorts, 4 the payload, and 5
     * builds the Message. The locals start fresh on each call, but bytes left in _readBuffer carry
     * over into the next frame. Trace for a Binary frame with 2 shorts and 6 payload bytes: the
     * header gives count 2, state 1 reads 6, state 3 takes 4 bytes, state 4 copies 6 bytes, and
     * state 5 returns GetMessage(tag, shorts, data).
     */
    private Message readMessage() throws Exception
    {
        int _state = 0;
        int _format = 0;
        int _tag = 0;
        int _shortCount = 0;
        int _dataSize = 0;
        int _dataIndex = 0;

        Buffer _data = null;
        ShortBuffer _shorts = null;

        try
        {
        	Message message;
        	
        	while (!_destroying)
            {
                switch (_state)
                {
                    case 0:
                    	int format;
                        if (_sz < 4)
                        {
                            read();
                        }
                        else
                        {
                        	format = Utility.MakeInt(_readBuffer, 0);

                            _tag = format & 0xFFFF;
                            _shortCount = (format & 0xFF0000) >> 16;
                            // Formats 48 to 50 have the top bit clear, so the sign extension of >>
                            // makes no difference for them.
                            _format = format >> 24;
                            consume(4);

                            // None frames have no length field, so state 1 is skipped.
                            if (_format == Com.Formats.None)
                            {
                                if (_shortCount > 0)
                                {
                                    _state = 3;
                                }
                                else
                                {
                                    _state = 5;
                                }
                            }
                            else
                            {
                                _state = 1;
                            }
                        }  
                        break;

                    case 1:
                        if (_sz < 4)
                        {
                            read();
                        }
                        else
                        {
                            _dataSize = Utility.MakeInt(_readBuffer, 0);
                            _data = Buffer.GetBuffer(_dataSize);
                            consume(4);

                            if (_shortCount > 0)
                            {
                                _state = 3;
                            }
                            else
                            {
                                _state = 4;
                            }
                        }
                        break;

                    case 3:
                        // Waits until the whole short block is buffered; at most 510 bytes are
                        // needed.
                        if (_sz < (_shortCount * 2))
                        {
                            read();
                        }
                        else
                        {
                            _shorts = ShortBuffer.GetBuffer();

                            Utility.ReadShortArray(_readBuffer, 0, _shortCount, _shorts.data);
                            _shorts.size = _shortCount;
                            consume(_shortCount * 2);

                            if (_format == Com.Formats.None)
                                _state = 5;
                            else
                                _state = 4;
                        }
                        break;

                    case 4:
                        if (_sz == 0)
                        {
                            read();
                        }
                        else
                        {
                            // Copies only what is buffered, up to the bytes still owed. For
                            // example, with _dataSize 3000 and _sz 1600, it copies 1600 bytes and
                            // reads again for the remaining 1400.
                            int nUsed = Math.min(_sz, _dataSize - _dataIndex);

                            System.arraycopy(_readBuffer, 0, _data.data, _dataIndex, nUsed);
                            _dataIndex += nUsed;

                            consume(nUsed);

                            if (_dataIndex < _dataSize)
                            {
                                read();
                            }
                            else
                            {
                                _data.size = _dataSize;
                                _state = 5;
                            }

                        }
                        break;

                    case 5:
                    	message = null;
                        switch (_format)
                        {
                            case Com.Formats.None:
                                if (_shortCount > 0)
                                    message = Message.GetMessage(_tag, _shorts);
                                else
                                    message = Message.GetMessage(_tag);
                                return message;

                            case Com.Formats.Text:
                                if (_shortCount > 0){
                                    message = Message.GetMessage(_tag, _shorts, new String(_data.data,0, _data.size));
                                }
                                else{
                                    message = Message.GetMessage(_tag, new String(_data.data, 0, _data.size));
                                }
                                // Only the String is kept, so the Text payload Buffer is released
                                // here. Binary frames instead pass their Buffer to the Message.
                                _data.destroy();
                                return message;

                            case Com.Formats.Binary:
                                if (_shortCount > 0)
                                    message = Message.GetMessage(_tag, _shorts, _data);
                                else
                                    message = Message.GetMessage(_tag, _data);
                                return message;

                            // An unrecognised format returns null, and the reader just moves on to
                            // the next frame.
                            default:
                                return message;
                        }

                    default:
                        break;
                }
            }
        	
        	// Reached only once _destroying is set.
        	return null;
        }
        catch (Exception ex)
        {
        	throw ex;
        }
    }

}
