/*
 * Persists the game's sound setting, best level, current level and best score as one 4-byte record
 * in a device record store. openStore must run first to open the store and build the record
 * enumeration. loadRecords then copies a valid record into the static fields and GameWorld, or
 * writes a default record of -1 bytes. saveRecords later overwrites the record whose id
 * loadRecords left in recordId.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveData
{
	private static RecordStore store;
	private static RecordEnumeration recordEnum;
	private static int recordId;
	public static byte savedMode;
	public static byte savedLevel;
	public static byte savedScore = -1;
	private static byte[] recordBuffer = new byte[4];
	private static int recordCount;

	public static void openStore()
	{
		try 
		{
			// Passing true creates the store when it is missing, so a first run sees zero records
			// and loadRecords adds the default one.
			store = RecordStore.openRecordStore("Gena", true);
			// game mechanics: allows us to check if a record has been saved to memory.
			recordEnum = store.enumerateRecords( null, null, false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void loadRecords()
	{
		try 
		{
			recordCount = store.getNumRecords();
			// game mechanics: read every record our app has saved in rms
			for(int i=0; i<recordCount; i++)
			{ 
				// Each pass takes the next id from the enumeration built in openStore; when
				// several 4-byte records exist, the last one read sets the fields.
				recordId = recordEnum.nextRecordId();
		      	recordBuffer = store.getRecord(recordId);
		   	 	// game mechanics: check for record correctness and corruption
				if (recordBuffer != null && recordBuffer.length==4)
				{
					savedMode = recordBuffer[0];
					savedLevel = recordBuffer[2];
					savedScore = recordBuffer[3];
					// Byte 0 is the sound flag: only 0 turns music on, so the -1 default reads as
					// music off.
					GameWorld.musicOn = (savedMode == (byte)0);
					GameWorld.bestLevel = recordBuffer[1];
					GameWorld.currentLevel = savedLevel;
					GameWorld.bestScore = savedScore;
				}
			}
			// game mechanics: if there are no saved game records, initialize variables
			if ( recordCount<1 )
			{
				// A fresh record is four -1 bytes; addRecord returns the id that saveRecords later
				// overwrites.
				recordBuffer[0] = (byte)-1;
				recordBuffer[1] = (byte)-1;
				recordBuffer[2] = (byte)-1;
				recordBuffer[3] = (byte)-1;
				recordId = store.addRecord(recordBuffer, 0, recordBuffer.length);
			}
			else if (recordBuffer==null)
			{
				// The last record read came back empty, so it is rewritten in place under the same
				// id with the -1 defaults.
				recordBuffer = new byte[4];
				recordBuffer[0] = (byte)-1;
				recordBuffer[1] = (byte)-1;
				recordBuffer[2] = (byte)-1;
				recordBuffer[3] = (byte)-1;
				store.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
			}
			else if (recordBuffer.length != 4)
			{
				recordBuffer = new byte[4];
				recordBuffer[0] = (byte)-1;
				recordBuffer[1] = (byte)-1;
				recordBuffer[2] = (byte)-1;
				recordBuffer[3] = (byte)-1;
				store.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
			}
		}
		catch (javax.microedition.rms.RecordStoreNotOpenException e)	
		{
			e.printStackTrace();
		}
		catch (javax.microedition.rms.InvalidRecordIDException ex) 
		{ 
			System.out.print(ex.getMessage()); 
			ex.printStackTrace();
		}
		catch (javax.microedition.rms.RecordStoreFullException e)	
		{							 
			e.printStackTrace();
		}	
		catch (javax.microedition.rms.RecordStoreException e)	
		{							 
			// RecordStoreException is the parent of the three exceptions caught above, so this
			// handler must stay last or the others become unreachable and the class will not
			// compile.
			e.printStackTrace();
		}
	}
	
	// game mechanics: write the current settings and progress to the record
	public static void saveRecords()
	{
		try
		{
			// The sound flag is stored as 0 for on and 1 for off, matching the check in
			// loadRecords; the bytes keep the same order that loadRecords reads.
			recordBuffer[0] = savedMode = (byte)(GameWorld.musicOn ? 0: 1);
			recordBuffer[1] = (byte)GameWorld.bestLevel;
			recordBuffer[2] = savedLevel = GameWorld.currentLevel;
			recordBuffer[3] = savedScore = GameWorld.bestScore;
			store.setRecord(recordId, recordBuffer, 0, recordBuffer.length);
			System.out.println("rec store " + savedLevel);
		}
		catch (javax.microedition.rms.RecordStoreNotOpenException e)	
		{    
			e.printStackTrace();
		}
		catch (javax.microedition.rms.InvalidRecordIDException e)	
		{    
			e.printStackTrace();
		}
		catch (javax.microedition.rms.RecordStoreFullException e)	
		{    
			e.printStackTrace();
		}
		catch (javax.microedition.rms.RecordStoreException e)	
		{    
			e.printStackTrace();
		}
	}
	
}
