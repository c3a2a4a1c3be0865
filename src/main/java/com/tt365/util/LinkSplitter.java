/*
 * Breaks a ProfilePacket's nickname into ordered pieces in out: plain text stays a ProfilePacket,
 * URL-like tokens become LinkPacket and digit runs of six or more become ContactPacket, each
 * carrying the original profile. The scan works on a char array; at the first match it emits the
 * text before it and the match, then restarts splitLoop on a new ProfilePacket holding only the
 * text after it. With no match left, the remaining packet is added unchanged.
 */
package com.tt365.util;

import com.tt365.chat.msg.ContactPacket;
import com.tt365.chat.msg.LinkPacket;
import com.tt365.chat.msg.ProfilePacket;

import java.util.ArrayList;

public final class LinkSplitter
{

	// Splits the text into plain text, link and phone number parts and appends them to out in order
	public static void splitLinks(final ArrayList out, ProfilePacket ppkt)
	{
		splitLoop:
		for (;;)
		{
			// Null or empty text adds nothing; text under 6 chars is added as is, which also
			// applies to each remainder after a split.
			if ((ppkt == null) || (ppkt.nickname == null) || (ppkt.nickname.length() <= 0))
			{
				break;
			}
			else if (ppkt.nickname.length() < 6)
			{
				out.add(ppkt);
				break;
			}
			else
			{
				final char[] ch = ppkt.nickname.toCharArray();
				final int len = ch.length;
				int startIndex = -1;
				int i = 0;
				while (i < len)
				{
					boolean schemeSkipped = false;
					if ((ch[i] == 'h') || (ch[i] == 'H'))
					{
						if (i < len - 9)
						{
							if (((ch[i + 1] == 't') || (ch[i + 1] == 'T')) && ((ch[i + 2] == 't') || (ch[i + 2] == 'T')) && ((ch[i + 3] == 'p') || (ch[i + 3] == 'P')))
							{
								if (ch[i + 4] == ':')
								{
									if ((ch[i + 5] == '/') && (ch[i + 6] == '/'))
									{
										// startIndex marks the scheme start so the link label
										// keeps it, while i jumps past "://" so the host is
										// scanned as the token.
										startIndex = i;
										i += 7;
										schemeSkipped = true;
									}
								}
								else if (((ch[i + 4] == 's') || (ch[i + 4] == 'S')) && (ch[i + 5] == ':') && (ch[i + 6] == '/') && (ch[i + 7] == '/'))
								{
									startIndex = i;
									i += 8;
									schemeSkipped = true;
								}
							}
						}
					}
					if (schemeSkipped)
					{
						continue;
					}
					// Only printable ASCII 33..126 can start a token; anything else, such as a
					// space, resets startIndex.
					if ((ch[i] > 32) && (ch[i] < 127))
					{
						if (startIndex == -1)
						{
							startIndex = i;
						}
						int letterCounter = 0;
						int dotCount = 0;
						int lastDot = -1;
						int beginPort = -1;
						int beginPath = -1;
						int endIndex = i + 1;
						// Extends the token over printable ASCII, counting dots, keeping the last
						// dot before any port or path, the first ':' as port start (a second ':'
						// ends the token) and the first '/' or '\' as path start.
						for (int j = endIndex; j < len; j++)
						{
							if ((ch[j] > 32) && (ch[j] < 127))
							{
								if (ch[j] == '.')
								{
									dotCount++;
									if ((beginPort == -1) && (beginPath == -1))
									{
										lastDot = j;
									}
								}
								else if (ch[j] == ':')
								{
									if (beginPort != -1) {
										break;
									}
									beginPort = j;
								}
								else if ((ch[j] == '/') || (ch[j] == '\\'))
								{
									if (beginPath == -1) {
										beginPath = j;
									}
								}
								letterCounter++;
								endIndex = j + 1;
							}
							else
							{
								break;
							}
						}
						// A link candidate needs more than 3 chars after ch[i] and a dot, and
						// either port or path absent or one of them starting 2 to 6 chars after
						// the last dot, which is a last label of 1 to 5 chars.
						if ((letterCounter > 3) && (dotCount > 0) && (((beginPort == -1) || (beginPath == -1)) || (((beginPort > lastDot + 1) && (beginPort < (lastDot + 7))) || (((beginPath > lastDot + 1) && (beginPath < (lastDot + 7)))))))
						{
							boolean isLink = true;
							if (beginPort != -1)
							{
								// The port runs to the path or token end and must parse as a
								// positive int; an empty port rejects the link.
								final int expectedEnd = (beginPath == -1) ? endIndex : beginPath;
								if ((beginPort + 1 < expectedEnd))
								{
									final String portStr = new String(ch, beginPort + 1, (expectedEnd) - (beginPort + 1));
									try
									{
										final int port = Integer.parseInt(portStr);
										if (port <= 0)
										{
											isLink = false;
										}
									}
									catch (Throwable e)
									{
										isLink = false;
									}
								}
								else
								{
									isLink = false;
								}
							}
							if (isLink)
							{
								int expectedEnd = (beginPort != -1) ? beginPort : beginPath;
								expectedEnd = (expectedEnd == -1) ? endIndex : expectedEnd;
								// Checks the last label only when it has 2 or more chars: with any
								// digit it must be all digits, otherwise all letters, so
								// "example.com" passes and "a.c2m" fails.
								if (((lastDot + 2) < expectedEnd))
								{
									boolean hasNumber = false;
									for (int j = lastDot + 1; j < expectedEnd; j++)
									{
										if ((ch[j] >= '0') && (ch[j] <= '9'))
										{
											hasNumber = true;
											break;
										}
									}
									if (hasNumber)
									{
										for (int j = lastDot + 1; j < expectedEnd; j++)
										{
											if ((ch[j] < '0') || (ch[j] > '9'))
											{
												isLink = false;
												break;
											}
										}
									}
									else
									{
										for (int j = lastDot + 1; j < expectedEnd; j++)
										{
											if (!(((ch[j] >= 'a') && (ch[j] <= 'z')) || ((ch[j] >= 'A') && (ch[j] <= 'Z'))))
											{
												isLink = false;
												break;
											}
										}
									}
								}
							}
							if (isLink)
							{
								// Text before the match is emitted first so out keeps the original
								// order.
								if (startIndex > 0)
								{
									String label = ppkt.nickname.substring(0, startIndex);
									ProfilePacket ppkt1 = new ProfilePacket();
									ppkt1.nickname = label;
									ppkt1.profile = ppkt.profile;
									out.add(ppkt1);
								}
								String label = (endIndex == len) ? ppkt.nickname.substring(startIndex) : ppkt.nickname.substring(startIndex, endIndex);
								LinkPacket lpkt = new LinkPacket();
								lpkt.label = label;
								lpkt.info = ppkt.profile;
								out.add(lpkt);
								if (endIndex < len)
								{
									String leftText = ppkt.nickname.substring(endIndex);
									ProfilePacket rest = new ProfilePacket();
									rest.nickname = leftText;
									rest.profile = ppkt.profile;
									// The remainder replaces ppkt and splitLoop restarts; a
									// remainder under 6 chars is then added whole.
									ppkt = rest;
									continue splitLoop;
								}
								else
								{
									return;
								}
							}
						}
						// i < len always holds here, so this reduces to ch[i] being a digit.
						boolean isPhone = ((i < len) && ((ch[i] < '0') || (ch[i] > '9'))) ? false : true;
						if (isPhone)
						{
							// A '+' right before the first digit is kept in the label.
							startIndex = (i > 0) && (ch[i - 1] == '+') ? i - 1 : i;
							int numDigitCount = 1;
							int phoneEnd = i + 1;
							while (phoneEnd < len)
							{
								if ((ch[phoneEnd] >= '0') && (ch[phoneEnd] <= '9'))
								{
									phoneEnd++;
									numDigitCount++;
								}
								else if ((ch[phoneEnd] == ' ') || (ch[phoneEnd] == '-'))
								{
									// A single space or '-' is accepted only when a digit follows,
									// and that digit is counted; "+1 555-1234" counts 8 digits and
									// becomes one ContactPacket.
									if ((phoneEnd < len - 1) && (ch[phoneEnd + 1] >= '0') && (ch[phoneEnd + 1] <= '9'))
									{
										phoneEnd += 2;
										numDigitCount++;
									}
									else
									{
										break;
									}
								}
								else
								{
									break;
								}
							}
							if (numDigitCount >= 6)
							{
								if (startIndex > 0)
								{
									String label = ppkt.nickname.substring(0, startIndex);
									ProfilePacket ppkt1 = new ProfilePacket();
									ppkt1.nickname = label;
									ppkt1.profile = ppkt.profile;
									out.add(ppkt1);
								}
								String label = (phoneEnd == len) ? ppkt.nickname.substring(startIndex) : ppkt.nickname.substring(startIndex, phoneEnd);
								ContactPacket cpkt = new ContactPacket();
								cpkt.label = label;
								cpkt.info = ppkt.profile;
								out.add(cpkt);
								if (phoneEnd < len)
								{
									String leftText = ppkt.nickname.substring(phoneEnd);
									ProfilePacket rest = new ProfilePacket();
									rest.nickname = leftText;
									rest.profile = ppkt.profile;
									ppkt = rest;
									continue splitLoop;
								}
								else
								{
									return;
								}
							}
						}
						// No match at i: advance one char, not to the token end, so a later start
						// inside the same token can still match.
						startIndex = -1;
						i++;
					}
					else
					{
						startIndex = -1;
						i++;
					}
				}
				// No further match: the remaining packet is added unchanged.
				out.add(ppkt);
				break;
			}
		}
	}

}
