/*
 * Loads and frees the game's images and map data on a background thread, switching the shared
 * GameView from one scene to another. start stores a command and an arg, then run uses them to
 * release the resources of the scene being left, load those of the scene being entered, and
 * advance game.stateTimer as a progress count. It finally sets game.currentState to arg and clears
 * game.loadedFlag. Images come from packed .mpng files or single .png files. Map layers come from
 * chunks of /data/map.dat and are copied into four byte grids sized by game.mapRows and
 * game.mapColumns, which initMapBuffers or initMapBuffersWithTiles must allocate before
 * loadMapRows fills them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader implements Runnable 
{
	/**
	 * Shared game object: its frameRenderer image arrays, map grids, stateTimer and state fields
	 * are written from the loader thread.
	 */
	GameView game;
	
	/**
	 * stopThread only drops this reference; it does not interrupt or join a running thread.
	 */
	Thread thread;        // 読み込みを行うスレッド
	
	/**
	 * Chooses what run unloads: 100 and 200 do no loading at all, 300 enters a field, and 3, 5,
	 * 27, 28 and 61 each free a different set of resources.
	 */
	int command;                
	/**
	 * Target scene for most commands; run copies it into game.currentState when it finishes.
	 */
	int arg;
	
	public int[] indexes;
	/**
	 * First chunk index in map.dat for each PlayerInfo.nowField; a field reads four consecutive
	 * chunks in the order flags, events, names, grid.
	 */
	public int[] offsets;
	
	public ResourceLoader(GameView gameView)
	{
		game = gameView;
		
		// Holds 35 entries so that offsets[nowField + 1] can still be indexed for nowField values
		// up to 33; unset entries stay 0.
		offsets = new int[35];
		
		// Fields 3, 4 and 5 start four chunks apart, so field 4 reads chunks 4 through 7.
		offsets[0 + 3] = 0;
		offsets[0 + 4] = 4;
		offsets[0 + 5] = 8;
	}
	
	/**********************************************************************
	 *                スレッドの実行 
	 **********************************************************************/
	public void start( int command_, int arg_ )
	{
		// Both fields must be set before the thread starts, because run reads them on the new
		// thread.
		command = command_;
	    arg     = arg_;

	    // Each call creates and starts a fresh thread; a previous loader thread is neither checked
	    // nor stopped here.
	    thread = new Thread(this);
		thread.start();
	}
	
	/**********************************************************************
	 *                スレッドの停止 
	 **********************************************************************/
	public void stopThread()
	{
		// Reached only at the end of a run that did not throw.
		game.loadedFlag = false;
		thread = null;
	}
	
	/**********************************************************************
	 *                スレッドの処理
	 **********************************************************************/
	public void run() 
	{
		// Any exception is printed, and stopThread is then skipped, so loadedFlag and currentState
		// keep whatever values they had when the exception was thrown.
		try
		{
			//********************************************************************
			//        リソースの読み込み　commandとargで判別　
			//********************************************************************
			if( command != 100 && command != 200 )
			{
				// Command 300 only enters field 2 with arg as a byte and adds 6 to stateTimer; it
				// leaves currentState unchanged.
				if( command == 300 )
		        {
		        	game.enterField( 2 , (byte)arg);
		        	
		        	game.stateTimer++;
			        game.stateTimer++;
			        game.stateTimer++;
			        
			        game.stateTimer++;
			        game.stateTimer++;
		        	game.stateTimer++;
		        }
		        else
		        {
		        	//------------------------------------------- 
					//　移動前の画像の解放
					//------------------------------------------- 
		        	if( command == 3 ){ unloadMenuImages(); }
		        	else
		        	if( command == 5 )
		        	{
		        		// For command 5, arg selects the cleanup: 61 and 104 only flush the map
		        		// grids, 27 frees field sprites, and 3 frees field, map-tile and battle
		        		// images before reloading game data.
		        		if( arg == 61 ){ flushMapArrays(); }
		        		else
		        		if( arg == 104 ){ flushMapArrays(); }
		        		else
		        		if( arg == 27 ){ unloadFieldImages(); }
		        		else
		        		if( arg == 3 )
		        		{ prepareNothing(); unloadFieldImages(); unloadMapTiles(); unloadActionImages(); 
		            		// Game data is reloaded only after the images are released, so that
		            		// the old images can be reclaimed first.
		            		game.loadGameData(); 
		        		}
		        	}
		        	else
		        	if( command == 61 ){ game.resetBattleState(); }
		        	else
		        	if( command == 27 ){ unloadMenuImages(); }
		        	else
		        	if( command == 28 ){ unloadActionImages(); prepareNothing(); game.resetBattleState(); 
		            	// Command 28 frees battle images and resets battle state before reloading
		            	// game data.
		            	game.loadGameData();
		        	}
		        	
		        	//------------------------------------------- 
					//　移動先の画像の読み込み
					//-------------------------------------------
		            if( arg == 3 ){ loadMenuImages(); 
		            
		            // stateTimer serves as a progress count: the menu path adds 8 inside
		            // loadMenuImages and 7 here, 15 in all, before it is reset to 0 below.
		            game.stateTimer++;
			        game.stateTimer++;
			        game.stateTimer++;
			        
			        game.stateTimer++;
		        	game.stateTimer++;
		        	game.stateTimer++;
		        	game.stateTimer++;
		            
		            }
		            else
		            if(  arg == 5 ){ 
		            	
		            			// Coming from command 61, only the map grids are rebuilt, using
		            			// initMapBuffers with id 2, so the 40 by 50 layers are read but no
		            			// tile images are loaded.
		            			if(  command == 61 ) { initMapBuffers( 2 , 0 ); 
		            	            	
		            	            	game.stateTimer++;
		            	    	        game.stateTimer++;
		            	    	        game.stateTimer++;
		            	    	        
		            	    	        game.stateTimer++;
		            	            	game.stateTimer++;
		            	            	game.stateTimer++;   
		            			}
		            			else
		            			{
		            				// With a single player, inventory slot 2 is loaded; otherwise
		            				// the slot comes from game.saveSlot.
		            				if( game.playerCount == 1 ) {
		            					game.dataStore.loadInventory( (short)2 );
		            				} else {
		            					game.dataStore.loadInventory( game.saveSlot );
		            				}
		
		            				// The hook runs only when exactly two units are active and the
		            				// unit in the second turn slot has an inParty value of 0.
		            				if( ( game.countActiveUnits() == 2 ) && ( PlayerInfo.inParty[ game.turnSlotsB[ 1 ] ] == 0 ) )
		            				{
		            					game.noopUnitHook(  game.turnSlotsB[ 1 ]);
		            				}
		            					
		            				game.dataStore.applyView();
		            				
		            				game.stateTimer++;	
		            	    		game.stateTimer++;	
		            	    		game.stateTimer++;	
		            				
		            				// skipStep has an empty body, so the two groups of three
		            				// increments add 6 in a row.
		            				skipStep();
		            				
		            				game.stateTimer++;	
		            	    		game.stateTimer++;	
		            	    		game.stateTimer++;
		            			}
		            	    }
		            else
		            if( arg == 61 )
		            {
		            	// For arg 61, the battle units are set up first and input is enabled only
		            	// after that.
		            	game.setupBattleUnits(arg);
						
						game.inputEnabled = true;
		            }
		            
		            // Any arg other than 3, 5 or 61 still lands here, so currentState changes even
		            // though nothing was loaded for it.
		            game.stateTimer = 0;
					game.currentState = arg;
		        }
			}
			
			//******************************************************
			//   読み込み終了
			//******************************************************
			stopThread();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	//********************************************************************
	//             それぞれの場面において読み込まれる画像ファイルを指定 
	//********************************************************************
	
	//********************************************************************
	//             共通画像 
	//********************************************************************
	
	public void loadCommonImages() { 
		// Every loadMpngImage call reopens the file and reads from its start, so the five reads
		// from common each scan again the entries before their index.
		game.frameRenderer.battleIcon = loadMpngImage("/image/field/Gchar_img" , 0 ); 
			
	
		game.frameRenderer.numberSprites[0] = loadMpngImage("/image/common/common" , 11 ); 
		game.frameRenderer.numberSprites[1] = loadMpngImage("/image/common/common" , 13 ); 
		game.frameRenderer.numberSprites[2] = loadMpngImage("/image/common/common" , 14 ); 
		game.frameRenderer.numberSprites[3] = loadMpngImage("/image/common/common" , 15 ); 
		
		// Entry 10 of the common file becomes the sprite sheet; entry 12 is not loaded here.
		game.frameRenderer.spriteSheet = loadMpngImage("/image/common/common" , 10 ); 
	}
	
	//********************************************************************
	//             メニュー画面 
	//********************************************************************
	
	public void loadMenuImages() { 
		
		game.stateTimer++;
		
		// Only entry 0 of the intro file is decoded.
		game.frameRenderer.backdropImage = loadMpngImage("/image/intro/Intro" , 0 ); 

		game.stateTimer++;
		game.stateTimer++;
		game.stateTimer++;
		
        game.stateTimer++;
        game.stateTimer++;
        game.stateTimer++;
	
		// Fills slots 0 to 4, so backgrounds needs at least 5 slots; slots that already hold an
		// image are kept.
		loadImageArray( game.frameRenderer.backgrounds , "/image/menu/menu_text1" , 0 , 4 , null ); 
		
		game.stateTimer++;
	}

	public void unloadMenuImages() { 
		
		// Clearing the slots and the backdrop before System.gc lets that call reclaim the menu
		// images.
		clearImages( game.frameRenderer.backgrounds );
		
		game.frameRenderer.backdropImage =  null;
		
		System.gc();
	}

	//********************************************************************
	//             フィールド画面 
	//********************************************************************
	public void skipStep() { }

	/**
	 * Has an empty body; callers use it as a step before unloading field images.
	 */
	public void prepareNothing() { }
	//-------------------------------------------　フィールドマップ
	public void loadFieldImages() { 
		// Loads entries 0 to 11, so heroSprites needs 12 slots.
		loadImageArray( game.frameRenderer.heroSprites , "/image/field/Gchar_img" , 0, 11 , null);
		
		// Fills slots 0 to 46; the three lines after it then replace slots 0, 1 and 2 with
		// separate PNG files, whatever this call put there.
		loadImageArray( game.frameRenderer.tileMarkers , "/image/field/npc" , 0 , 46 , null );
		
		game.frameRenderer.tileMarkers[ 0 ] = loadPng( "/image/field/npc21" );
		game.frameRenderer.tileMarkers[ 1 ] = loadPng( "/image/field/npc45" );
		game.frameRenderer.tileMarkers[ 2 ] = loadPng( "/image/field/npc46" );
		
		
	}
	
	public void unloadFieldImages() { 
		// Clears the two arrays that loadFieldImages fills and then calls System.gc.
		clearImages( game.frameRenderer.tileMarkers );
		
		clearImages( game.frameRenderer.heroSprites );
		
		System.gc();
	}
	
	//********************************************************************
	//             戦闘シーンの画像 
	//********************************************************************
	
	public void loadActionImages(int layout) { 
		
		// Battle tiles are loaded first, and only for fields 3 to 5.
		loadActionSprites(layout);
		
		// Bounds are inclusive, so 25 unit sprites, 15 skill sprites and 11 item sprites are read
		// into slots 0 to 24, 0 to 14 and 0 to 10.
		loadImageArray( game.frameRenderer.unitSprites , "/image/action/GA_char" , 0, 24 , null);
		
		loadImageArray( game.frameRenderer.skillSprites , "/image/action/G_sword_1" , 0, 14 , null);
		
		loadImageArray( game.frameRenderer.itemSprites , "/image/action/sword_eff" , 0, 10 , null);
		// Slots 11 and 12 come from a second file, so itemSprites needs at least 13 slots; entry 0
		// of that file is read past but not used.
		game.frameRenderer.itemSprites[ 11 ] = loadMpngImage("/image/action/sword_eff_1" , 1 ); 
		game.frameRenderer.itemSprites[ 12 ] = loadMpngImage("/image/action/sword_eff_1" , 2 ); 
		
		
		loadImageArray( game.frameRenderer.faceSprites , "/image/action/G_effect" , 0, 6 , null);
		
		loadImageArray( game.frameRenderer.effectSprites , "/image/action/G_effect_1" , 0, 7 , null);
		
		
		
		loadImageArray( game.frameRenderer.battleSprites , "/image/monster/mon_eff" , 0, 22 , null);
		
		game.frameRenderer.levelUpImage = loadPng( "/image/action/level_up" );
		
	}
	
	/**
	 * Also clears battleTiles, which loadActionSprites fills, and gameOverImages.
	 */
	public void unloadActionImages() { 
		
		game.frameRenderer.levelUpImage = null;
		
		clearImages( game.frameRenderer.gameOverImages );
		clearImages( game.frameRenderer.battleSprites );
		clearImages( game.frameRenderer.effectSprites );
		
		clearImages( game.frameRenderer.faceSprites );
		
		clearImages( game.frameRenderer.itemSprites );
		
		clearImages( game.frameRenderer.skillSprites );
		
		clearImages( game.frameRenderer.unitSprites );
		
		clearImages( game.frameRenderer.battleTiles );
		
		System.gc();
		
	}
	
	void loadActionSprites( int layout )
	{
		// Only stages 3 to 5 load battle tiles; other stages leave the array as it is.
		switch(PlayerInfo.nowField)
		{
			case 3:
		    case 4:
		    case 5:
		    {
		    	// The four entries are read by four separate scans of the same file.
		    	game.frameRenderer.battleTiles[ 0 ] = loadMpngImage("/image/action/action" , 0 ); 
		    	game.frameRenderer.battleTiles[ 1 ] = loadMpngImage("/image/action/action" , 1 ); 
		    	game.frameRenderer.battleTiles[ 2 ] = loadMpngImage("/image/action/action" , 2 ); 
		    	game.frameRenderer.battleTiles[ 3 ] = loadMpngImage("/image/action/action" , 3 ); 
		    	
		    	break;
		    }
		    
	    }   
	}
	
	//********************************************************************
	//             マップ読み込み 
	//********************************************************************
	
	public void initMapBuffers( int id , int type )
	{
		// Map id 2 uses 40 columns by 50 rows; every other id uses 22 by 22.
		if( id == 2 )
		{
			game.mapColumns = 40;
			game.mapRows = 50;
		}
		else
		{	
			game.mapColumns = 22;
			game.mapRows = 22;
		}
		
		// Setting the old grid to null first means it is no longer referenced while the new grid
		// is being allocated.
		if ( game.tileFlags != null) game.tileFlags = null;
		// Rows are mapRows and columns mapColumns, so a 40x50 map is 50 rows of 40 bytes;
		// loadMapRows reads by these same row lengths.
		game.tileFlags = new byte[ game.mapRows][ game.mapColumns];
		
		if ( game.tileEvents != null) game.tileEvents = null;
		game.tileEvents = new byte[ game.mapRows][ game.mapColumns];
		
		if ( game.tileNames != null)  game.tileNames = null;
		game.tileNames = new byte[ game.mapRows][ game.mapColumns];
		
		if ( game.tileGrid != null) game.tileGrid = null;
		game.tileGrid = new byte[ game.mapRows][ game.mapColumns];
	
		// Collection runs once all four grids have been replaced, so the old ones can be reclaimed
		// together.
		System.gc();
		
		game.stateTimer++;
		
		// Only id 2 reads map.dat; for any other id the four new grids stay filled with zeros.
		if( id==2 )
    	{
			// Example: for nowField 5, offsets gives 8, so flags, events and names come from
			// chunks 8, 9 and 10, and the grid from chunk 11.
			int mapIndex = offsets[PlayerInfo.nowField];
			
			loadMapRows( game.tileFlags , mapIndex );  		 
	        
	        game.stateTimer++;
	        
	        mapIndex++;
	        loadMapRows( game.tileEvents, mapIndex );
	        
	        game.stateTimer++;
	        
	        mapIndex++;
	         	        
	        loadMapRows( game.tileNames, mapIndex );
	        
	        game.stateTimer++;
	        
	        // For fields 0, 9, 12 and 15, the grid chunk is taken as the one just before the next
	        // field's first chunk, instead of the chunk right after names.
	        if( PlayerInfo.nowField == 0 || PlayerInfo.nowField == 9 || PlayerInfo.nowField == 12 || PlayerInfo.nowField == 15 ) {
	        	mapIndex = offsets[PlayerInfo.nowField+1] - 1;
	        } else {
	        	mapIndex++;
	        }
	        
	        loadMapRows( game.tileGrid, mapIndex );
    	
	        game.stateTimer++;
    	}
		
		// After loading, field 3 sets row 4, column 7 of the grid to 0x15; that cell exists in
		// both the 22 by 22 and the 50 by 40 layouts.
		if( PlayerInfo.nowField == 3 ) { game.tileGrid[4][7] = (byte)0x15; }
		
		// The id and type are recorded even when no map data was read.
		PlayerInfo.mapType = (byte)id;
		PlayerInfo.mapSubType = (byte)type;
		
		// This version ends with 4 increments, where initMapBuffersWithTiles ends with 1.
		game.stateTimer++;
		game.stateTimer++;
		game.stateTimer++;
		
		game.stateTimer++;
	}
	
	/**
	 * Does the same as initMapBuffers, and for fields 3 to 5 also loads the three map tile sets
	 * before reading the map chunks.
	 */
	public void initMapBuffersWithTiles( int id , int type )
	{
		if( id == 2 )
		{
			game.mapColumns = 40;
			game.mapRows = 50;
		}
		else
		{	
			game.mapColumns = 22;
			game.mapRows = 22;
		}
		
		if ( game.tileFlags != null) game.tileFlags = null;
		game.tileFlags = new byte[ game.mapRows][ game.mapColumns];
		
		if ( game.tileEvents != null) game.tileEvents = null;
		game.tileEvents = new byte[ game.mapRows][ game.mapColumns];
		
		if ( game.tileNames != null)  game.tileNames = null;
		game.tileNames = new byte[ game.mapRows][ game.mapColumns];
		
		if ( game.tileGrid != null) game.tileGrid = null;
		game.tileGrid = new byte[ game.mapRows][ game.mapColumns];
	
		System.gc();
		
		game.stateTimer++;
		System.out.println( "***********************************" );
		
		if( id==2 )
    	{
			switch(PlayerInfo.nowField)
			{
				case 3:
				case 4:
				case 5:
				{
					game.stateTimer++;
					
					// The three tile sets take entries 0 to 15, 0 to 65 and 0 to 5, so they need
					// 16, 66 and 6 slots.
					loadImageArray( game.frameRenderer.mapTileSets[ 0 ] , "/image/map/map_tile_11_1" , 0 , 15 , null );
					
					game.stateTimer++;
					
					loadImageArray( game.frameRenderer.mapTileSets[ 1 ] , "/image/map/map_tile_11_2" , 0 , 65 , null );
					
					game.stateTimer++;
					
					loadImageArray( game.frameRenderer.mapTileSets[ 2 ] , "/image/map/map_tile_11_3" , 0 , 5 , null );
					
					break;
				}	
				default:	
					break;
			}
			
			// Chunk selection below is the same as in initMapBuffers.
			int mapIndex = offsets[PlayerInfo.nowField];
			
			System.out.println( "index = " + mapIndex );
			
			loadMapRows( game.tileFlags , mapIndex );  		 
	        
	        game.stateTimer++;
	        
	        mapIndex++;
	        loadMapRows( game.tileEvents, mapIndex );
	        
	        game.stateTimer++;
	        
	        mapIndex++;
	         	        
	        loadMapRows( game.tileNames, mapIndex );
	        
	        game.stateTimer++;
	        
	        if( PlayerInfo.nowField == 0 || PlayerInfo.nowField == 9 || PlayerInfo.nowField == 12 || PlayerInfo.nowField == 15 ) {
	        	mapIndex = offsets[PlayerInfo.nowField+1] - 1;
	        } else {
	        	mapIndex++;
	        }
	        
	        loadMapRows( game.tileGrid, mapIndex );
    	
	        game.stateTimer++;
    	}
		
		if( PlayerInfo.nowField == 3 ) { game.tileGrid[4][7] = (byte)0x15; }
		
		PlayerInfo.mapType = (byte)id;
		PlayerInfo.mapSubType = (byte)type;
		
		game.stateTimer++;
	}
	
	
	/**
	 * Tile images are released first, then the four map grids are passed to flushMapArrays.
	 */
	public void unloadMapTiles() { 
		clearImages( game.frameRenderer.mapTileSets[2] );
		
		clearImages( game.frameRenderer.mapTileSets[1] );
		
		clearImages( game.frameRenderer.mapTileSets[0] );
		
		flushMapArrays();
	}
	
	/**
	 * The grid references themselves are left in place; only their contents are handed to
	 * dataStore.clear.
	 */
	public void flushMapArrays() {
		
		game.dataStore.clear( game.tileGrid );
		
		game.dataStore.clear( game.tileNames );
		
		game.dataStore.clear( game.tileEvents );
		
		game.dataStore.clear( game.tileFlags );
		
		System.gc();
	}
	
	//********************************************************************
	//   mpngファイルから start～end 番目の画像を配列に読み込む 
	//********************************************************************
	public void loadImageArray( Image[] array , String path , int start , int end , byte[] skipList )
	{
		//**************************************************************
		//   InputStreamを取得　リソースファイルから読み込み可能にする
		//**************************************************************
		InputStream in = this.getClass().getResourceAsStream( path + ".mpng");
		
		try
		{
			// Entries are read in order from the start of the stream, so with start 0, entry i
			// goes into slot i; end is inclusive.
			for( int i = start; i <= end; i++ ) 
			{
				// Entries on the skip list and slots that are already filled are still read, so
				// the stream stays in step with the index.
				boolean flag = true;
				
				//**************************************************************
				//   skipListに含まれる番号の画像は読み込まない（skipListは昇順）
				//**************************************************************
				if( skipList != null) {
					// Because the list is ascending, the scan stops at the first value above i;
					// for example, with list {2, 5} and i equal to 3, it stops at 5.
					for( int t = 0; t < skipList.length; )
					{
						if(skipList[t] > i ) break;
						if( skipList[t] == i ){ flag = false; }
						
						t++;
					}
				}
				
				//******************************************************
				//   mpngフォーマット：各画像の前に2バイト（リトルエンディアン）の
				//   サイズがあり、その後にPNGデータが続く
				//******************************************************
				
								
				int lo = in.read();	//サイズの下位バイト
				int hi = in.read();	//サイズの上位バイト
				
				// Example: lo 0x34 and hi 0x12 give a size of 0x1234, which is 4660 bytes; the
				// largest possible size is 65535. At end of stream both reads return -1, the size
				// becomes -1, the allocation throws, and the remaining slots stay null.
				int size = (hi << 8) | lo;
				byte[] data = new byte[size];
				// readFully blocks until all size bytes have arrived, which a single read call
				// does not promise.
				new DataInputStream(in).readFully(data, 0, size);
				
				//********************************************
				//　読み込んだ画像を配列に格納する　既に
				//   読み込まれている場合には　skipする
				//********************************************
				if( flag == true && array[ i ] == null ) {
					// A slot that already holds an image is not replaced.
					array[ i ] = Image.createImage( data, 0, size );
				}
				
				data = null;     // faster garbage collection
			}   
		}
		catch( Exception e )
		{
		}
		finally
		{
			// If the resource is missing, in is null and the first read throws; the empty catch
			// above swallows that, so nothing is loaded and nothing is closed.
			if ( in != null ){ try { in.close(); 
					        in = null;
							System.gc();
							} catch( IOException e ){}
					   }
		}
	}
	
	//********************************************************************
	//      mpngファイルから index 番目の画像を1枚読み込む
	//********************************************************************
	
	public Image loadMpngImage( String path, int index )
	{
		Image img = null;

		InputStream in = this.getClass().getResourceAsStream( path  + ".mpng");

		try
		{
			// Entries before index are read and dropped; for example, index 2 reads three entries
			// and decodes only the third.
			for ( int i = 0; i <= index; i++ )
			{
				int lo = in.read();     // 画像サイズ（2バイト）を読み取る
				int hi = in.read();  
				
				int size = (hi << 8) | lo;
				byte[] data = new byte[size];
	
				new DataInputStream(in).readFully( data, 0, size );
	
				if ( i == index ) 
				{
					// The loop stops as soon as the wanted entry is decoded, so the rest of the
					// file is not read.
					img = Image.createImage( data, 0, size );
					break;
				}
	
				data = null;     // faster garbage collection
			}   
		}
		catch ( Exception derr )
		{
		}
		finally
		{
			if ( in != null )
				try { in.close(); in = null; System.gc(); } catch ( IOException err ) { }
		}

		// Null when the file is missing, is shorter than index + 1 entries, or holds data that
		// cannot be decoded.
		return img;
	}
	
	//********************************************************************
	//     pngファイルを通常の形式でロードする
	//********************************************************************
	public Image loadPng( String path){
		Image image = null;
		
		try{

			InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(path +".png");

			// A missing file is reported and gives null, without throwing.
			if (in ==null){
				System.out.println("this file can not read = "+path);
				return null;
			}
       
			// The image is read from the stream to its end, whatever available() reports.
			image = Image.createImage(in);

			if (image ==null){
				System.out.println("this is uncorrect Image = "+path);
			}

			in.close();
			in = null;

		}catch (Exception e){
			// Any error while reading or decoding gives null.
			System.out.println("Image loading Error!");
			return null;
		}

		return image;

	}
	
	///***************************************************************///
	//     配列内の画像をすべてnullにする
	//****************************************************************///
	
	public void clearImages( Image[] array ) 
	{
		// Sets every slot to null, but the array object itself must not be null.
		for ( int i = array.length - 1; i >= 0; i-- ){ array[i] = null; }
		System.gc();
	}
	
	//********************************************************************
	//		データチャンクのバイナリデータ読み込み
	// Read chunk data from a file
	//********************************************************************
	public byte[] readDataChunk(int chunkIndex, String fileName) {
		DataInputStream in = null;
		byte[] chunkData = null;
		try {
			in = new DataInputStream(this.getClass().getResourceAsStream(fileName));
			// available() is used as the file's total size and marks where the last chunk ends.
			int totalSize = in.available();

			// Read header: 4 bytes (number of chunks) + N*4 bytes (chunk offsets)
			byte[] headerTemp = new byte[4];
			in.readFully(headerTemp, 0, 4);
			// Layout: a little-endian chunk count N, then N little-endian 4-byte offsets measured
			// from the start of the file, then the chunk data.
			int numChunks = readLittleEndianInt(headerTemp, 0);

			// Skip to the offset table entry for this chunk
			int offsetToSkip = chunkIndex * 4; // Each offset is 4 bytes
			in.skipBytes(offsetToSkip);

			// Read current and next chunk offsets
			byte[] offsetsTemp = new byte[8]; // 2 offsets (current and next)
			// Reads the offset of this chunk and of the next one; for the last chunk the second 4
			// bytes lie past the table, but they are still counted in alreadyRead.
			in.readFully(offsetsTemp, 0, 8);

			int currentChunkOffset = readLittleEndianInt(offsetsTemp, 0);
			int nextChunkOffset;
			
			// An offset of 0 means the chunk is empty
			if (currentChunkOffset == 0) {
				in.close();
				return null;
			}

			// Example: with 10 chunks, index 9 is the last one and runs to totalSize; any other
			// index ends at the next offset.
			boolean isLastChunk = (chunkIndex >= numChunks - 1);

			if (isLastChunk) {
				nextChunkOffset = totalSize;
			} else {
				nextChunkOffset = readLittleEndianInt(offsetsTemp, 4);
			}

			// Calculate chunk size
			int chunkSize = nextChunkOffset - currentChunkOffset;

			// Skip to the beginning of this chunk's data
			// We've already read: 4 + offsetToSkip + 8 bytes
			int alreadyRead = 4 + offsetToSkip + 8;
			// Example: for index 2, 4 + 8 + 8 = 20 bytes have been read, so an offset of 100 means
			// skipping 80 more bytes.
			in.skipBytes(currentChunkOffset - alreadyRead);

			// Read the chunk data
			chunkData = new byte[chunkSize];
			in.readFully(chunkData, 0, chunkSize);
			
			
			in.close();
			in = null;
			return chunkData;


		} catch (Exception e) {
			// Any failure, such as a missing file, a short read or a negative size, gives null.
			return null;
		}
	}
	// Convert little-endian bytes to int
	public int readLittleEndianInt(byte[] array, int offset) {
		// Masking with 0xFF keeps each byte from being sign-extended; for example, the bytes 0x10
		// 0x00 0x00 0x00 give 16.
		return (array[offset + 0] & 0xFF) | 
				((array[offset + 1] & 0xFF) << 8) | 
				((array[offset + 2] & 0xFF) << 16) |
				((array[offset + 3] & 0xFF) << 24);
	}

	/**
	 * Load map data from map.dat file by chunk index
	 * Fills mapRows rows, each row with its own length in bytes
	 * 
	 * @param rowDataTemp 2D byte array to fill with map data
	 * @param chunkIndex Index of the chunk to load (0 to numChunks-1)
	 */
	void loadMapRows(byte[][] rowDataTemp, int chunkIndex) {
		try {
			// Each row takes as many bytes as its array is long, so a chunk must hold at least
			// mapRows * mapColumns bytes; a shorter or null chunk ends the copy, leaves later
			// rows zero and the exception is ignored.
			byte[] rowDataBytesTemp = readDataChunk(chunkIndex, "/data/map.dat");
			int byteOffset = 0;

			// Copies game.mapRows rows; the grid must already be allocated with that many rows.
			for (int i = 0; i < game.mapRows; i++) {
				System.arraycopy(rowDataBytesTemp, byteOffset, rowDataTemp[i], 0, rowDataTemp[i].length);
				byteOffset += rowDataTemp[i].length;
			}

		} catch (Exception e) {
		}
	}
	
	byte[] loadNullMapData(int index) {
		byte[] data = null;
		try {
			// Returns a copy of the chunk from nullmap.dat; if the chunk is empty or cannot be
			// read, newData is null, the exception is swallowed, and the method returns null.
			byte[] newData = readDataChunk(index, "/nulldata/nullmap.dat");
			data = new byte[newData.length];
			System.arraycopy(newData, 0, data, 0, newData.length);
		} catch (Exception e){
			
		}

		return data;
	}
}
