/*
 * Holds one shared instance that registers fixed String values keyed by regular expressions over a
 * colon-separated key. The values run from person and address data through mail headers to cloud,
 * version-control and release settings. Most patterns test the part after the second colon, some
 * test the part before the first colon, and the format rule also tests the middle part. Phone,
 * date and zip patterns are each registered twice with different values, and the NB comments
 * record which rule each one is placed before or after.
 */
package com.zalviren.fuzztest.defaults;

public final class StringDefaults extends RuleSetBase {

  private static StringDefaults instance;

  public static StringDefaults getInstance(RuleGenerator ruleGenerator) {
    if (instance == null) {
      instance = new StringDefaults(ruleGenerator);
    }
    return instance;
  }

  private StringDefaults(RuleGenerator ruleGenerator) {
    super(ruleGenerator);

    // One of Account, Client or Full must appear somewhere before Name, so accountName and
    // fullName match but plain name does not.
    addRule("^[^:]*:[^:]*:.*([Aa]ccount|[Cc]lient|[Ff]ull).*[Nn]ame.*$", String.class, "Dr Jane Doe");
    addRule("^[^:]*:[^:]*:.*[Tt]itle.*$", String.class, "Dr"); // NB. goes before first or last name
    addRule("^[^:]*:[^:]*:.*[Ff]irst.*[Nn]ame.*$", String.class, "Jane"); // NB. goes before surname
    addRule("^[^:]*:[^:]*:.*[Ll]ast.*[Nn]ame.*$", String.class, "Doe");
    addRule("^[^:]*:[^:]*:.*[Ss]ur.*[Nn]ame.*$", String.class, "Doe");
    addRule("^[^:]*:[^:]*:.*[Uu]ser[Nn]ame.*$", String.class, "janedoe");
    // The third part must start with SSN in any case, so ssnNumber matches but userSsn does not.
    addRule("^[^:]*:[^:]*:[Ss][Ss][Nn].*$", String.class, "123-45-6789");
    // This tests only the first part, so any key whose first part contains PetType or petType gets
    // Dog, whatever its third part.
    addRule("^[^:]*[Pp]et[Tt]ype[^:]*:[^:]*:.*$", String.class, "Dog"); // NB. goes before pet name
    // Both parts count here: the first must contain Pet and the third must contain Name.
    addRule("^[^:]*[Pp]et[^:]*:[^:]*:.*[Nn]ame.*$", String.class, "Bella"); // NB. goes before telephone
    addRule("^[^:]*:[^:]*:.*[Pp]et.*$", String.class, "Bella"); // NB. goes before telephone
    // Phone, telephone and mobilePhone all match this rule.
    addRule("^[^:]*:[^:]*:.*([Tt]ele)?[Pp]hone.*$", String.class, "4105551212");
    addRule("^[^:]*:[^:]*:.*([Tt]ele)?[Pp]hone.*$", String.class, "+44 1865 4960636"); // NB. goes after 4105551212
    addRule("^[^:]*:[^:]*:.*[Dd]ate.*$", String.class, "2020-03-01");
    addRule("^[^:]*:[^:]*:.*[Dd]ate.*$", String.class, "2020/03/01"); // NB. goes after 2020-03-01
    addRule("^[^:]*:[^:]*:.*[Aa]ddr(ess)?.*$", String.class, "42 Main St");
    // The pattern is anchored at the start of the third part, so city and CityName match but
    // homeCity does not.
    addRule("^[^:]*:[^:]*:[Cc]ity.*$", String.class, "Oxford");
    addRule("^[^:]*:[^:]*:[Tt]own.*$", String.class, "Oxford");
    addRule("^[^:]*:[^:]*:[Ss]tate.*$", String.class, "MD");
    addRule("^[^:]*:[^:]*:[Zz][Ii][Pp].*$", String.class, "21654");
    addRule("^[^:]*:[^:]*:[Zz][Ii][Pp].*$", String.class, "OX1 1PT"); // NB. goes after 21654
    addRule("^[^:]*:[^:]*:[Pp]ost[Cc]ode.*$", String.class, "OX1 1PT");
    addRule("^[^:]*:[^:]*:.*[Cc]harset.*$", String.class, "UTF-8");
    // Because the pattern ends at $, only desc or description match, with either case for the
    // first letter.
    addRule("^[^:]*:[^:]*:[Dd]esc(ription)?$", String.class, "The characteristics of someone or something");
    addRule("^[^:]*:[^:]*:.*[Dd]irectory.*$", String.class, "/tmp");
    addRule("^[^:]*:[^:]*:.*[Ee]ncoding.*$", String.class, "UTF-8");
    addRule("^[^:]*:[^:]*:.*[Ee]rror.*$", String.class, "An error occurred");
    addRule("^[^:]*:[^:]*:.*[Ff]ile[Nn]ame.*$", String.class, "foo.txt");
    addRule("^[^:]*:[^:]*:.*[Ff]ile[Pp]ath.*$", String.class, "/tmp/foo.txt");
    addRule("^[^:]*:[^:]*:.*fqcn.*$", String.class, "java.lang.Class");
    // Any case mix of HEX in the first part selects this value, for example HexUtils or toHEX.
    addRule("^[^:]*[Hh][Ee][Xx][^:]*:[^:]*:.*$", String.class, "0123456789ABCDEF");
    // The third part must end in host or hostname, so remoteHostname matches but hostPort does
    // not.
    addRule("^[^:]*:[^:]*:.*[Hh]ost(name)?$", String.class, "localhost");
    addRule("^[^:]*:[^:]*:.*[Pp]roject([Ss]tring|_?[Ii]d).*$", String.class, "myproject");
    addRule("^[^:]*:[^:]*:.*[Bb]ranch.*$", String.class, "janedoe/featurebranch");
    addRule("^[^:]*:[^:]*:.*[Bb]uild[Ii]d.*$", String.class, "2345");
    // Examples that match are id, userId and userIdentifier.
    addRule("^[^:]*:[^:]*:((id)|(.*Id))(entifier)?", String.class, "42");
    // The third part starts with ip or contains Ip or IP, e.g. "ipAddress" or "serverIp"; a
    // lowercase ip inside a word, as in "zipCode", is not matched.
    addRule("^[^:]*:[^:]*:(ip|.*Ip|.*IP).*$", String.class, "127.0.0.1");
    addRule("^[^:]*Exception[^:]*:[^:]*:.*[Mm]essage.*$", String.class, "An error occurred");
    addRule("^[^:]*:[^:]*:message$", String.class, "Not all who wander are lost");
    // password or passwd must end the third part, so userPassword matches but passwordHash does
    // not.
    addRule("^[^:]*:[^:]*:.*[Pp]assw(or)?d$", String.class, "iloveyou");
    // The spellings message, msg and mesg all fit me?s(sa)?ge?.
    addRule("^[^:]*[Pp]recondition.*[Cc]heck.*:[^:]*:.*me?s(sa)?ge?.*$", String.class, "Precondition failed");
    addRule("^[^:]*:[^:]*:.*[Rr]eason.*$", String.class, "Just cause");
    addRule("^[^:]*:[^:]*:.*[Tt]oken.*$", String.class, "ABC123");
    // Test vector for format strings.
    addRule("^[^:]*:[^:]*\\[Ljava/lang/Object;[^:]*:format$", String.class, "%s");
    // Only lowercase value matches, so valueOf matches but newValue does not.
    addRule("^[^:]*:[^:]*:.*value.*$", String.class, "value");
    addRule("^[^:]*:[^:]*:.*[Uu][Ii][Dd].*$", String.class, "1234");
    addRule("^[^:]*:[^:]*:.*[Ff]rom.*$", String.class, "jane.doe@example.org");
    // The third part must end in to or To, so recipientTo matches but toAddress does not.
    addRule("^[^:]*:[^:]*:.*[Tt]o$", String.class, "alice.liddell@example.org");
    // A third part ending in bcc is left to the BCC rule below.
    addRule("^[^:]*:[^:]*:(.*[^Bb])?[Cc][Cc]$", String.class, "ada.lovelace@example.org");
    // bcc may appear anywhere in the third part, as in bccList or ccBcc.
    addRule("^[^:]*:[^:]*:.*[Bb][Cc][Cc].*$", String.class, "mary.somerville@example.org");
    addRule("^[^:]*:[^:]*:.*[Ss]ubject.*$", String.class, "Hello from the Dreaming Spires");
    addRule("^[^:]*:[^:]*:.*[Cc]ontent[Tt]ype.*$", String.class, "text/plain");
    // contentType also contains Content, so it fits both this rule and the ContentType rule above.
    addRule("^[^:]*:[^:]*:.*[Cc]ontent.*$", String.class, "Not all who wander are lost");
    addRule("^[^:]*:[^:]*:.*[Bb]ody.*$", String.class, "Not all who wander are lost");
    addRule("^[^:]*:[^:]*:.*(url|Url|URL).*$", String.class, "https://example.org/example");
    addRule("^[^:]*:[^:]*:.*(http|Http|HTTP|https|Https|HTTPS).*$", String.class, "https://example.org/example");
    // These two rules test the first part instead, so every key whose first part contains url or
    // http gets the example URL.
    addRule("^[^:]*(url|Url|URL)[^:]*:[^:]*:.*$", String.class, "https://example.org/example");
    addRule("^[^:]*(http|Http|HTTP|https|Https|HTTPS)[^:]*:[^:]*:.*$", String.class, "https://example.org/example");
    addRule("^[^:]*:[^:]*:.*[Aa]ccess[Tt]oken.*$", String.class, "ExampleToken");

    addRule("^[^:]*:[^:]*:.*[Aa]uthor.*$", String.class, "JaneDoe");
    addRule("^[^:]*:[^:]*:.*[Ss]everity.*$", String.class, "S1");
    addRule("^[^:]*:[^:]*:.*[Ff]inger[Pp]rint.*$", String.class, "b6:03:0e:39:97:9e:d0:e7:24:ce:a3:77:3e:01:42:09");
    // Created, Modified, Expired and Deleted get times one hour apart, running from 8:00am to
    // 11:00am.
    addRule("^[^:]*:[^:]*:.*[Cc]reated.*$", String.class, "Jan 1, 2020 8:00am GMT+0100");
    addRule("^[^:]*:[^:]*:.*[Mm]odified.*$", String.class, "Jan 1, 2020 9:00am GMT+0100");
    addRule("^[^:]*:[^:]*:.*[Ee]xpired.*$", String.class, "Jan 1, 2020 10:00am GMT+0100");
    addRule("^[^:]*:[^:]*:.*[Dd]eleted.*$", String.class, "Jan 1, 2020 11:00am GMT+0100");
    addRule("^[^:]*:[^:]*:.*[Bb]ucket.*$", String.class, "s3://bucket-name/key-name");
    addRule("^[^:]*:[^:]*:.*[Aa]ccess[Kk]ey.*$", String.class, "EXAMPLEakiAIOSFODNN7");
    addRule("^[^:]*:[^:]*:.*[Ss]ecret[Kk]ey.*$", String.class, "EXAMPLEKEYwjalrXUtnFEMI/K7MDENG/bPxRfiCY");
    addRule("^[^:]*:[^:]*:.*[Ee]nd[Pp]oint.*$", String.class, "https://config.us-east-2.amazonaws.com");
    addRule("^[^:]*:[^:]*:.*[Rr]egion.*$", String.class, "us-east-2");

    addRule("^[^:]*:[^:]*:.*[Ss]3[Bb]ucket[Nn]ame.*$", String.class, "s3://bucket-name/key-name"); // NB. goes before project root
    addRule("^[^:]*:[^:]*:.*[Pp]roject[Rr]oot.*$", String.class, "/home/janedoe/myproject");
    addRule("^[^:]*:[^:]*:.*([Gg]it|[Cc]ommit)[Hh]ash.*$", String.class, "6c85aac65fb455af85745130ce35ddae4678db84");
    addRule("^[^:]*:[^:]*:.*([Pp]revious|[Oo]ld)[Vv]ersion.*$", String.class, "1.0.1");
    addRule("^[^:]*:[^:]*:.*([Nn]ext|[Nn]ew)[Vv]ersion.*$", String.class, "1.0.3");
    // Current is optional, so any third part containing Version matches, including the oldVersion
    // and newVersion names from the two rules above.
    addRule("^[^:]*:[^:]*:.*([Cc]urrent)?[Vv]ersion.*$", String.class, "1.0.2");
    // commitTag and release get 1.0.2, the same value as the current version.
    addRule("^[^:]*:[^:]*:.*([Cc]ommit[Tt]ag|[Rr]elease).*$", String.class, "1.0.2");
    addRule("^[^:]*:[^:]*:.*[Tt]arget[Zz]ip[Pp]ath.*$", String.class, "foo.zip");
    addRule("^[^:]*:[^:]*:.*[Gg]it[Rr]ef(erence)?.*$", String.class, "ref/heads/test");
    addRule("^[^:]*:[^:]*:.*[Pp]ackage.*$", String.class, "java.text");
  }
}
