/*
 * Builds the JSON login body from a username and password, also storing both in static fields that
 * each call overwrites.
 */
import com.google.gson.JsonObject;

class AicduaAgent_LoginBody {
	public static String Username = null; 
	public static String Password = null; 
	public static JsonObject GetBody( String username, String password) {
		Username = username; 
		Password = password; 
		JsonObject object = new JsonObject();
		object.addProperty("username", Username);
    	object.addProperty("password", Password);
    	return object;
    	
    }
	
}
