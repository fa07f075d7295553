package com.obnomex.util;

public class VersionComparator {

    public static class Version
    {
        /**
         * Fields default to 0, so "3" parses as 3.0.0.
         */
        int major, minor, patch;
    }

    public static Version parse(String s)
    {
        Version v = new Version();

        // The regex matches a literal dot. An empty string splits into one empty part, which fails
        // to parse, giving 0.0.0.
        String[] parts = s.split("\\.");

        if(parts.length>0)
        {

            for(int i=0; i<parts.length; i++)
            {
                if(i==0)
                {
                    try {v.major = Integer.parseInt(parts[i]);} catch(Exception ex) { v.major = 0; }
                }
                else if(i==1)
                {
                    try {v.minor = Integer.parseInt(parts[i]);} catch(Exception ex) { v.minor = 0; }
                }
                else if(i==2)
                {
                    try {v.patch = Integer.parseInt(parts[i]);} catch(Exception ex) { v.patch = 0; }
                }
            }
        }
        else
        {
            v.major = 0;
            v.minor = 0;
            v.patch = 0;
        }

        return v;
    }

    public static int compare(String a, String b)
    {
        return compare(parse(a), parse(b));
    }

    /**
     * Returns -1 when a is higher, so compare("2.0", "1.9") gives -1 and a sort by this method
     * puts the newest version first.
     */
    public static int compare(Version a, Version b)
    {
        //Same
        if(a.major == b.major && a.minor == b.minor && a.patch == b.patch) {return 0;}

        //The higher version sorts first
        if(a.major > b.major) {return -1;}
        if(a.major < b.major) {return 1;}
        if(a.major == b.major && a.minor>b.minor) {return -1;}
        if(a.major == b.major && a.minor<b.minor) {return 1;}
        if(a.major == b.major && a.minor == b.minor && a.patch>b.patch) {return -1;}
        if(a.major == b.major && a.minor == b.minor && a.patch<b.patch) {return 1;}

        return 0;
    }
}
