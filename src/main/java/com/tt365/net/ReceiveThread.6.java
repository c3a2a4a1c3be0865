package com.tt365.net;

import android.graphics.BitmapFactory;

import com.tt365.ChatHistory;
import com.tt365.ChatLayout;
import com.tt365.ContactEntry;
import com.tt365.TT365;
import com.tt365.TreeNode;
import com.tt365.chat.frame.ChatFrame;
import com.tt365.chat.msg.BurnImageWidget;
import com.tt365.chat.msg.ImagePacket;
import com.tt365.chat.msg.MessageBlock;
import com.tt365.chat.msg.PlainMessage;
import com.tt365.chat.msg.TextInputMessage;
import com.tt365.util.ByteCodec;
import com.tt365.util.FileUtil;
import com.tt365.util.FontTable;
import com.tt365.util.ImageException;
import com.tt365.util.Packet;
import com.tt365.util.TextStyle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class ReceiveThread extends Thread
{

	public InputStream input=null;

	public byte[] buffer=new byte[ 10*1024 ];
	
	public int bufferLength=0;
	
	private static boolean isWithin( File base, File file )
	{
		try {
			String root = ( base == null ? new File( "" ) : base ).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith( root.endsWith( File.separator ) ? root : root + File.separator );
		} catch( IOException e ) {
			return false;
		}
	}
	
	private int readLength( int ignored )
	{
		if( bufferLength < 5 ) {
			return -1;
		}
		return (buffer[1]) << 24
				| ((buffer[ 2 ] & 0xff) << 16)
				| ((buffer[ 3 ] & 0xff) << 8)
				| (buffer[ 4 ] & 0xff);
	}
	
	private void handleRecord( byte[] data, short msgId )
		throws ImageException
	{
		int offset = 0;
		String _userName,_group,_1,_2;
		int[] size = new int[ 1 ];
		
		_userName=ByteCodec.decodeUtf8Prefixed( data , offset, size );
		offset+=size[0];
		
		_group="";_1="";_2="";
		
		byte kfmode=data[offset];offset+=1;
		if( kfmode == 1 ){
			_group=ByteCodec.decodeUtf8Prefixed( data , offset, size );
			offset+=size[0];
		}else if( kfmode == 2 ){
			_1=ByteCodec.decodeUtf8Prefixed( data , offset, size );
			offset+=size[0];
		}else if( kfmode == 3 ){
			_1=ByteCodec.decodeUtf8Prefixed( data , offset, size );
			offset+=size[0];
			_2=ByteCodec.decodeUtf8Prefixed( data , offset, size );
			offset+=size[0];
		}
		
		// skip 8 bytes not used here
		offset+=8;
		
		short vers=ByteCodec.decodeShort( data , offset );offset+=2;
		
		// skip 2 bytes not used here
		offset+=2;
		
		byte[][] bb = new byte[vers][];
		for( int ww=0; ww < vers; ++ww ){
			short baodd=ByteCodec.decodeShort( data , offset );offset+=2;
			bb[ ww ]=new byte[ baodd ];
			System.arraycopy( data ,offset , bb[ ww ], 0, baodd );
			offset+=baodd;
		}
		
		long endTime=ByteCodec.decodeLong( data , offset );
		
		ChatFrame _chatFrame = null;
		TreeNode _userNode=null;
		if( kfmode == 0 || kfmode == 2 ) {
			if( kfmode == 0 ) {
				_userNode = TT365.findItemInRoot( _userName );
			} else {
				_userNode = TT365.findNode( _userName, _1 );
			}
			_chatFrame = ChatManager.getChatFrame( _userNode, kfmode, true );
		} else if( kfmode == 1 ) {
			_userNode = TT365.findItemInGroup( _group );
			_chatFrame = ChatManager.getOrCreateGgFrame( _userNode );
		} else if( kfmode == 3 ) {
			boolean _getTrue = false;
			String _getName="";
			if( _1.equals( TT365.currentName ) ) {
				_getTrue=true;
				_getName=_2;
			} else if( _2.equals( TT365.currentName ) ) {
				_getTrue=true;
				_getName=_1;
			}
			
			if( _getTrue ) {
				_userNode = TT365.findItemInRoot( _getName);
				if( _userNode == null ) {
					_userNode = TT365.findItemInTree( _getName );
				}
				_chatFrame = ChatManager.getChatFrame( _userNode , kfmode , true );
			} else {
				_chatFrame = ChatManager.findPairFrame( _1, _2 );
			}
		}
		
		int imgSize;
		if( _chatFrame != null ) {
			_chatFrame.chatPanel.unread=0;
			Packet _02 = null;
			boolean send02=false;
			for( int vv = 0; vv < vers; ++vv ) {
				if( bb[vv][0] == MessageBlock.TYPE_TEXT ) {
				} else if( bb[vv][0] == MessageBlock.TYPE_LINK ) {
				} else if( bb[vv][0] == MessageBlock.TYPE_FILE_REF ) {
					
					ByteCodec.decodeUtf8Prefixed( bb[vv] , 3, size );
					int fnp = 3 + size[0];
					String fileName = ByteCodec.decodeUtf8Prefixed( bb[vv] , fnp, size );
					fnp += size[0];
					
					long fseq = ByteCodec.decodeLong( bb[vv] , fnp );
					fnp += 8;
					
					int flen= ByteCodec.decodeInt( bb[vv] , fnp );
					
					
					long pgd = TT365.getItemPages( _userName );
					File zt = new File( TT365.dirTemp , String.valueOf( pgd ) );
					if( ! isWithin( zt, new File( zt , fileName ) ) ) {
						continue;
					}
					boolean omode = false;
					if ( ! zt.exists() || ! zt.isDirectory() ) {
						omode = true;
					} else {
						File xml = new File( zt , fileName );
						if ( !xml.exists() ) {
							omode = true;
						} else {
							File metaFile = new File( zt , fileName+ "_" );
							if( metaFile.exists() && metaFile.isDirectory() ) {
								File _etag = new File( metaFile, "etag");
								if( _etag.exists() && _etag.isFile() && _etag.length() >= 12 ){
										// a matching etag (sequence + length) means the file is up to date
										omode = true;
										FileInputStream input = null;
										try{
											input =new FileInputStream( _etag );
											byte[] _readb = new byte[ 12 ];
											input.read( _readb );
											long _sqe = ByteCodec.decodeLong( _readb, 0 );
											int _flen = ByteCodec.decodeInt( _readb , 8 );
											if( _sqe == fseq && _flen == flen ){
												omode = false;
											}
										}catch(Throwable ignored){
										}
										FileUtil.syncAndClose( input );
										
								} else {
									omode = true;
								}
							} else {
									omode = true;
							}
						}
					}
						
					if( omode ) {
						if( _02 == null ) {
							_02 = new Packet();
							_02.userName = _userName;
							_02.data = data;
							_02.msgId = msgId;
						}
						boolean has = false;
						for( int c = 0; c < _02.fileNames.size(); ++c ) {
							if( _02.fileNames.get( c ).equals( fileName ) ) {
								has = true;
								break;
							}
						}
						if( ! has ) {
							_02.fileNames.add( fileName );
							send02=true;
						} else {
							send02=true;
						}
					}
					
				} else if( bb[vv][0] == MessageBlock.TYPE_IMAGE ) {
					imgSize = ByteCodec.decodeInt( bb[ vv ], 5 );
					String fileName = ByteCodec.decodeUtf8Prefixed( bb[ vv ], 9, size );
					if( imgSize > 0 ) {
						send02=true;
						if( _02 == null ) {
							_02=new Packet();
							_02.userName = _userName;
							_02.data = data;
							_02.msgId = msgId;
						}
						_02.mediaNames.add( fileName );
					}
				} else if( bb[vv][0] == MessageBlock.TYPE_VOICE ) {
					byte voiceSec = bb[vv][2];
					imgSize = ByteCodec.decodeInt( bb[vv] , 7) ;
					String fileName = ByteCodec.decodeUtf8Prefixed( bb[vv] , 11, size );
					if( voiceSec > 0 && imgSize > 0 ) {
						send02=true;
						if( _02 == null ) {
							_02=new Packet();
							_02.userName=_userName;
							_02.data=data;
							_02.msgId=msgId;
						}
						_02.mediaNames.add( fileName );
					}
				} else if( bb[vv][0] == MessageBlock.TYPE_RECORD ) {
					ByteCodec.decodeUtf8Prefixed( bb[vv] , 13, size );
					int fnp = 13 + size[0] + 2 + 2;
					int mfs=ByteCodec.decodeInt( bb[vv] , fnp );
					String tdp=ByteCodec.decodeUtf8Prefixed( bb[vv] , fnp + 4, size );

					if( mfs > 0 ) {
						send02=true;
						if( _02 == null ) {
							_02=new Packet();
							_02.userName=_userName;
							_02.data=data;
							_02.msgId=msgId;
						}
						_02.mediaNames.add( tdp );
					}
				}
			}
			
			if( send02 ) {
				_chatFrame.applyPacket( _02 );
				for( int zp=0; zp < _02.fileNames.size(); zp++ ) {
					String  _uid= (String) _02.fileNames.get( zp );
					OutgoingMessage req = new OutgoingMessage();
					req.type = 48;
					byte[] bfuser=ByteCodec.encodeUtf8Prefixed( _userName );
					byte[] bfuid=ByteCodec.encodeUtf8Prefixed( _uid );
					byte[] _1b=ByteCodec.encodeUtf8Prefixed( TT365.currentName );
					int len=bfuser.length+ 1 + bfuid.length + _1b.length;
					byte[] _2b=null;
					if( kfmode == 1 ){
						_2b=ByteCodec.encodeUtf8Prefixed( _group );
						len+= _2b.length;
					}else if( kfmode == 2 ){
						_2b=ByteCodec.encodeUtf8Prefixed( _1 );
						len+= _2b.length;
					}
					
					req.body = new byte[ len ];
					System.arraycopy( bfuser, 0, req.body , 0, bfuser.length );
					int _3a = bfuser.length + 0;
					req.body[ _3a ] = kfmode;
					++ _3a;
					
					if( kfmode == 1 ) {
						System.arraycopy( _2b , 0, req.body , _3a, _2b.length );
						_3a += _2b.length;	
					}else if( kfmode == 2 ) {
						System.arraycopy( _2b , 0, req.body , _3a, _2b.length );
						_3a += _2b.length;	
					}
					//fileName
					System.arraycopy( bfuid , 0, req.body , _3a, bfuid.length );
					_3a += bfuid.length;
					System.arraycopy( _1b , 0, req.body , _3a, _1b.length );
					
					ChatManager.sendMessage( req );
				}

				for( int zp=0; zp < _02.mediaNames.size(); zp++ ) {
					String  _uid= (String) _02.mediaNames.get( zp );
					OutgoingMessage req = new OutgoingMessage();
					req.type = 59;
					byte[] bfuser=ByteCodec.encodeUtf8Prefixed( _userName );
					byte[] bfuid=ByteCodec.encodeUtf8Prefixed( _uid );
					byte[] _1b=ByteCodec.encodeUtf8Prefixed( TT365.currentName );
					int len=bfuser.length
							+ 1 + bfuid.length
							+ _1b.length + 8;
					byte[] _2b=null;
					if( kfmode == 1 ){
						_2b=ByteCodec.encodeUtf8Prefixed( _group );
						len+= _2b.length;
					}else if( kfmode == 2 ){
						_2b=ByteCodec.encodeUtf8Prefixed( _1 );
						len+= _2b.length;
					}
					
					req.body = new byte[ len ];
					System.arraycopy( bfuser, 0, req.body , 0, bfuser.length );
					int _3a = bfuser.length + 0;
					req.body[ _3a ] = kfmode;
					++ _3a;
					
					if( kfmode == 1 ) {
						System.arraycopy( _2b , 0, req.body , _3a, _2b.length );
						_3a += _2b.length;
					} else if( kfmode == 2 ) {
						System.arraycopy( _2b , 0, req.body , _3a, _2b.length );
						_3a += _2b.length;
					}
					//fileName
					System.arraycopy( bfuid , 0, req.body , _3a, bfuid.length );
					_3a += bfuid.length;
					
					System.arraycopy( _1b , 0, req.body , _3a, _1b.length );
					_3a += _1b.length;
					
					byte[] _fg = ByteCodec.encodeLong( endTime );
					System.arraycopy( _fg , 0, req.body , _3a, _fg.length );
					
					ChatManager.sendMessage( req );
				}
				
			} else {
				if( _chatFrame.getPendingCount() <= 0 ) {
					handlePacket( data );
				} else {
					Packet msgParser=new Packet();
					msgParser.userName = _userName;
					msgParser.data = data;
					msgParser.msgId = msgId;
					_chatFrame.applyPacket( msgParser );
				}
			}
			if( kfmode == 3  ){
				_chatFrame.flushPending();
			}

			if( ! _chatFrame.isReady() ) {
				_userNode.selected = true;
				if( _userNode.history.version > 0 ) {
					ContactEntry chatEntry = new ContactEntry( ContactEntry.OPEN_CHAT , kfmode );
					chatEntry.user = _userNode;
					TT365.enqueueOp( chatEntry );
				}
			}
			
			TT365.mainView.updateView();
		}
		
		
	}
	
	
	public static void handleImageRecord( final byte[] data )
	{
		int offset = 0;
		String _userName, _1, _2, _3, _group;
		int[] size = new int[1];
		_userName = ByteCodec.decodeUtf8Prefixed( data, offset, size );
		offset += size[0];
		_1 = "";
		_2 = "";
		_3 = "";
		_group = "";
		
		byte kfmode = data[ offset ];
		++ offset;
		
		if( kfmode == 3 ) {
			_1 = ByteCodec.decodeUtf8Prefixed( data, offset, size );
			offset += size[0];
			_2 = ByteCodec.decodeUtf8Prefixed( data, offset, size );
			offset += size[0];
		} else if( kfmode == 1 ) {
			_group = ByteCodec.decodeUtf8Prefixed( data, offset, size );
			offset += size[0];
		} else if( kfmode == 2 ) {
			_3 = ByteCodec.decodeUtf8Prefixed( data, offset, size );
			offset += size[0];
		}
		
		// skip two 4-byte fields not used here
		offset += 4;
		offset += 4;
		long _flashData = ByteCodec.decodeLong( data, offset );
		offset += 8;
		short rlen = ByteCodec.decodeShort( data, offset );
		offset += 2;
		
		int vf = offset + 2;
		
		byte[][] abumMmc = new byte[ rlen ][];
		for( int c = 0; c < rlen; ++c ) {
			int _len = ByteCodec.decodeShort( data, vf + 0 );
			vf += 2;
			
			abumMmc[ c ] = new byte[ _len ];
			System.arraycopy( data, vf, abumMmc[ c ], 0, _len );
			vf += _len;
		}
		long _extraData = ByteCodec.decodeLong( data, vf );
		vf+=8;
		short _msgId = ByteCodec.decodeShort( data, vf );
		
		//查找对应的ChatFrame
		ChatFrame _chatFrame = null;
		TreeNode _userNode = null;
		BurnImageWidget imwidg = null;
		if( kfmode == 0 || kfmode == 2 ) {
			if( kfmode == 0 ) {
				_userNode = TT365.findItemInRoot( _userName );
			} else {
				_userNode = TT365.findNode( _userName, _3 );
			}
			_chatFrame = ChatManager.getChatFrame( _userNode , kfmode, true );
		} else if( kfmode == 1 ) {
			_userNode = TT365.findItemInGroup( _group );
			_chatFrame = ChatManager.getOrCreateGgFrame( _userNode );
		} else if( kfmode == 3 ) {
			boolean _getTrue = false;
			String _getName = "";
			if ( _1.equals( TT365.currentName ) ) {
				_getTrue = true;
				_getName = _2;
			} else if( _2.equals( TT365.currentName ) ) {
				_getTrue = true;
				_getName = _1;
			}
			
			if( _getTrue ) {
				_userNode = TT365.findItemInRoot( _getName );
				if( _userNode == null ) {
					_userNode = TT365.findItemInTree( _getName );
				}
				_chatFrame = ChatManager.getChatFrame( _userNode , kfmode , true );
			} else {
				_chatFrame = ChatManager.findPairFrame( _1, _2 );
			}
		}
		
		if( _chatFrame != null ) {
			boolean atBottom = _chatFrame.leftPanel.isAtBottom();
			
			_chatFrame.loaded = true;
			
			final int index = ChatLayout.getSizeIndex();
			final int _size = ChatLayout.textSizes[ index ];
			TextStyle _1a = new TextStyle( ChatLayout.textSize );
			_1a.color = new com.tt365.util.ArgbColor( 128, 64, 0 );
			_1a.size = _size;
			FontTable.clampFont( _1a );
			
			TextInputMessage _timeMsg = new TextInputMessage( _chatFrame.leftPanel, _msgId, 2, 1 );
			TextInputMessage.appendText( _timeMsg, TT365.formatTime( _flashData, false ) + "  " ,  _1a );
			_timeMsg.time = _flashData;
			
			
			_1a = new TextStyle( ChatLayout.textSize );
			_1a.color = new com.tt365.util.ArgbColor( 128, 0, 0 );
			_1a.size = _size;
			FontTable.clampFont( _1a );
			TextInputMessage.appendText( _timeMsg, _userName + ": ", _1a );
			_timeMsg.extraData = _extraData;
			_timeMsg.sender = _userName;
			_chatFrame.leftPanel.addMessage( _timeMsg, false );
			
			ArrayList<File> _bpfiles = null;
			ArrayList<String> _idfiles = null;
				
			for( int vv = 0; vv < rlen; ++vv ) {
				MessageBlock _badd = MessageBlock.parse( abumMmc[ vv ] );
				if( _badd.kind == MessageBlock.TYPE_IMAGE ) {
					ImagePacket _uu = (ImagePacket) _badd;
					File _temp = TT365.getFolder( kfmode , _1 , _2 , _userNode , true );
					File _file = new File( _temp, _uu.fileName );
					if( isWithin( _temp, _file ) && _file.exists() ) {
						final BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
				        BitmapFactory.decodeFile( _file.getAbsolutePath(), options );
				        final int maxido = options.outHeight;
						int over = options.outWidth;
						imwidg = new BurnImageWidget( _chatFrame.leftPanel, _flashData, _msgId, 0 );
						
						imwidg.file = _file;
						imwidg.imageWidth = over;
						imwidg.imageHeight = maxido;
						imwidg.displaySize = imwidg.measure( ChatFrame.voiceState );
						
						_chatFrame.leftPanel.addMessage( imwidg, false );
					
						if( _chatFrame.session.history.quota == 1 ) {
							if( _bpfiles == null ) {
								_bpfiles = new ArrayList<File>();
								_idfiles = new ArrayList<String>();
							}
							_bpfiles.add( _file );
							TT365.getItemPages( _userName );
							_idfiles.add( _uu.fileName );
						}
					}
				}
			}
			
			PlainMessage _bmes = new PlainMessage();
			_chatFrame.leftPanel.addMessage( _bmes, false );
			
			
			if( atBottom ) {
				_chatFrame.leftPanel.autoScroll = true;
			}
			
			if( kfmode == 3  ){
				_chatFrame.flushPending();
			}
			
			//发送
			try {
				OutgoingMessage req = new OutgoingMessage();
				req.type = 121;
				byte[] _cp=ByteCodec.encodeShort( _msgId );
				
				byte[] _0= ByteCodec.encodeUtf8Prefixed( _userName );
				byte[] _3b=ByteCodec.encodeUtf8Prefixed( _3 );
				int len= _0.length + 4;
				if( kfmode == 2 ) {
					len+= _3b.length;
				}
				req.body = new byte[ len ];
				System.arraycopy( _cp, 0, req.body, 0, _cp.length );
				int _3a = _cp.length + 0;
				
				req.body[ _3a ] = _timeMsg.state;
				++ _3a;
				
				req.body[ _3a ] = kfmode;
				++ _3a;
				
				System.arraycopy( _0, 0, req.body, _3a, _0.length );
				_3a += _0.length;
				
				if ( kfmode == 2 ) {
					System.arraycopy( _3b, 0, req.body, _3a, _3b.length );
				}
				
				ChatManager.sendMessage( req );
			} catch ( Throwable ioe ) {
			}
			
			if( ! _chatFrame.isReady() ) {
				_userNode.selected = true;
				if( _userNode.history.version > 0 ) {
					ContactEntry chatEntry = new ContactEntry( ContactEntry.OPEN_CHAT , kfmode );
					chatEntry.user = _userNode;
					
					TT365.enqueueOp( chatEntry );
				}
				TT365.mainView.updateView();
			} else {
				_chatFrame.leftPanel.refresh();
			}
			
			if( TT365.bkgRunning ) {
				TT365.showNotification( _userName , _userName, "[阅后即焚图片]" );
			}
				
			if( ChatManager.canSend ) {
				if( _userNode == null ) {
					_userNode = TT365.findItemInRoot( _userName );
					if( _userNode == null ) {
						_userNode = TT365.findItemInTree( _userName );
					}
					if( _userNode == null ) {
						_userNode = new TreeNode();
						_userNode.name = _userName;
						_userNode.history = new ChatHistory();
					}
					
				}
				TT365.playSayFile( _userName, _userNode.peerId, _userNode.history );
			}
			
			try {
				if( _chatFrame.session.history.quota == 1 && imwidg != null ) {
					imwidg.persist();
				}
				return;
			} catch ( Throwable ioe ) {
				return;
			}
		}
	}
	
	
}
