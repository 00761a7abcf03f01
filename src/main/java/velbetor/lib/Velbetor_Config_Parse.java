/*
 * Tokenizes a single configuration line into a String array in one left-to-right pass, tracking an
 * open token's start index along with quote and escape flags.
 */
package velbetor.lib;

import java.util.ArrayList;

public class Velbetor_Config_Parse {
	// Splits a config line on spaces, honouring double quotes and backslash escapes
	public static String[] parse(String config_line )
	{
		ArrayList<String> _result = new ArrayList<String>();
		boolean escape_flag = false;
		boolean quoted_flag = false;
		int start_index = -1;

		// The loop runs one step past the end so the last token is flushed; e.g. a "b c" d gives
		// a, b c and d, and an unclosed quote still yields its token.
		for (int i=0; i < (config_line.length() + 1); i++ )
		{
			if ( i == config_line.length() )
			{
				int end_index = i;
				if ( ( start_index != -1 ) && ( start_index < end_index ) )
				{
					_result.add( config_line.substring(start_index, end_index) );
				}
				start_index = -1;
			}
			else if ( config_line.charAt(i) == '\\' )
			{
				// Backslashes stay in the token, so a\ b remains the single token a\ b.
				escape_flag = !escape_flag;
			}
			else if ( config_line.charAt(i) == '\"' )
			{
				if ( !escape_flag ) quoted_flag = !quoted_flag;
				if ( quoted_flag && !escape_flag )
				{
					// A quote that is the last character starts no token.
					if ((i+1) < config_line.length())		//	為了避免 "" 問題
						start_index = i + 1;
				}
				// The closing quote ends the token; empty quotes ("") add nothing. An escaped quote
				// stays part of its token.
				if ( (!quoted_flag) && !escape_flag && (start_index != -1) )
				{
					if ( start_index < i ) _result.add( config_line.substring(start_index, i) );
					start_index = -1;
				}
				if ( escape_flag ) escape_flag = !escape_flag;
			}
			else if ( ( config_line.charAt(i) == ' ' ) && !escape_flag && !quoted_flag )
			{
				if ( (start_index != -1) && start_index < i	)
				{
					_result.add(config_line.substring(start_index, i));
					start_index = -1;
				}
				if ( escape_flag ) escape_flag = !escape_flag;
			}
			else
			{
				if ( escape_flag ) escape_flag = !escape_flag;
				if ( start_index == -1 ) start_index = i;
			}
		}
		// An empty line gives an empty array.
		return _result.toArray(new String[_result.size()]);
	}
}
