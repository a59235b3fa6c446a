/*
 * Maps each installer server type to a message-key suffix and a short mobile id, and builds
 * localized dropdown labels. Lookups by constant name or mobile id ignore case and fall back to
 * Development when nothing matches, including null input.
 */
package blackboard.installer.config.dropdown;

import blackboard.installer.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumeration for the server types
 */
public enum ServerType
{
    Development("server.type.development", "DEV"),
    Production("server.type.production", "PROD"),
    Staging("server.type.staging", "STAGE"),
    Test("server.type.test", "TEST");
    
    public static final String SERVER_TYPE_KEY = "BBRL.server_type";
    
    private final String _mnemonic;
    private final String _mobileId;
    
    private ServerType(String mnemonic, String mobileId)
    {
        _mnemonic = mnemonic;
        _mobileId = mobileId;
    }
    
    public String getMnemonic()
    {
        return _mnemonic;
    }
    
    public String getMobileId()
    {
        return _mobileId;
    }
    
    public static ServerType fromString(String value)
    {
        for(ServerType type : values())
        {
            // Matches the constant name, so "production" or "PRODUCTION" both give Production.
            if(type.name().equalsIgnoreCase(value) )
            {
                return type;
            }
        }
        return getDefault();
    }
    
    public static ServerType fromMobileId(String mobileId)
    {
        for(ServerType type : values())
        {
            // Compares against the short id, so "stage" yields Staging.
            if(type.getMobileId().equalsIgnoreCase(mobileId))
            {
                return type;
            }
        }
        
        return getDefault();
    }
    
    public static String[] getDropdownStrings()
    {
        List<String> result = new ArrayList<String>();
        
        for(ServerType value : values())
        {
            // Builds the key from the mnemonic, e.g. installer.dropdown.server.type.test for Test.
            // Labels follow values() order, so dropdown index i matches values()[i].
            result.add(Strings.getString("installer.dropdown." + value.getMnemonic()));
        }
        
        return result.toArray(new String[0]);
    }
    
    /**
     * Returns the default server type. Currently, this is the "Development" value.
     * 
     * @return the default server type
     */
    protected final static ServerType getDefault()
    {
        return Development;
    }

}
