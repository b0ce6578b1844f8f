/*
 * Collects printer data through MSDataCollector for the Cordova action "get". The argument is a
 * JSON string with "ipaddress" and a "tags" array. On a pool thread, getFromDC queries each tag in
 * order with a fresh collector and merges the answers into one map, normalising each value
 * according to its key. For the "pdlTypeData" tag, it also derives a page-description-language
 * name and a matching type string. The merged map goes back to the web layer as a JSON object. All
 * helpers live inside the anonymous Runnable, so only that task can call them.
 */
package tx.plugin.txdatacollectionplugin;

import android.content.Context;

import discovery.MSDataCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TXDataCollectionPlugin extends CordovaPlugin
{
	private MSDataCollector dataCollector  = null;
	/**
	 * Error code sent when the argument is not valid JSON or lacks "ipaddress" or "tags".
	 */
	private static final int STATUS_INVALID_JSON = 200;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)throws JSONException
	{
		// Any other action falls through to return false, which tells Cordova the action is
		// unknown.
		if (action.equals("get"))
		{
			cordova.getThreadPool().execute(new Runnable()
			{
				@Override
				public void run()
				{
					txDataCollection(args, callbackContext);
				}
				
				public void txDataCollection(JSONArray args,CallbackContext callbackContext)
				{
							if(null!=args)
							{
									HashMap<String,String> dict=new HashMap<String,String>();
									ArrayList<String> tags=new ArrayList<String>();
									try
									{
											// A missing "ipaddress" or "tags" key, or a non-string
											// tag, also throws here and is answered with
											// STATUS_INVALID_JSON; the task then stops without
											// querying anything.
											String argString = args.getString(0);
											final JSONObject params = new JSONObject(argString);
											String printerIP=params.getString("ipaddress");
											JSONArray array = params.getJSONArray("tags");

											for (int i = 0; i < array.length(); i++)
											{
												String tag = array.getString(i);
												tags.add(tag);
											}
											// dict seeds the result map in getFromDC, so the
											// requested ipaddress is echoed back in the response.
											dict.put("ipaddress",printerIP);
									}
									catch(JSONException e)
									{
										callbackContext.error(STATUS_INVALID_JSON);
										return;
									}
									Context context = cordova.getActivity().getApplicationContext();
									HashMap<String,String> dataCollectorDict=getFromDC(context,dict,tags);
									JSONObject resultDict=new JSONObject();
									Set<String> keys = dataCollectorDict.keySet();
									for (String key : keys)
									{
										String oidValue = dataCollectorDict.get(key);
										try
										{
												// With org.json, putting a null value removes the
												// key, so entries whose collected value is null are
												// absent from the response.
												resultDict.put(key, oidValue);
										}
										catch(JSONException  e)
										{
												e.printStackTrace();
										}
									}
									callbackContext.success(resultDict);
							}
						}

						public HashMap<String,String> getFromDC(Context context,HashMap<String,String> dict,ArrayList<String> tagArray)
						{
									// getValues accumulates across all tags, so the order of tags
									// matters. The OEM and model identifiers are read from it on
									// each pass until found, which lets an earlier tag supply
									// DeviceOEMIdentifier and DeviceModelIdentifier to later
									// queries. Until then both are passed as null.
									String ipaddress = dict.get("ipaddress");
									String deviceOEMId=null,deviceModelId=null;
									HashMap<String,String> getValues =new HashMap<String,String> ();
									getValues.putAll(dict);
									HashMap<String,String> dcDict =new HashMap<String,String> ();

									for (String tag : tagArray)
									{
											if(deviceOEMId==null)
											{
											 deviceOEMId=getValues.get("DeviceOEMIdentifier");
											}
				
											if(deviceModelId==null)
											{
												deviceModelId=getValues.get("DeviceModelIdentifier");
											}
											// Each tag gets its own collector, initialised with
											// the same address and the same fixed third argument.
											MSDataCollector dataCollector = new MSDataCollector();
											dataCollector.initWithIPAddress(context,ipaddress,"public");
											dcDict=dataCollector.getFromTag(context,tag,deviceOEMId,deviceModelId);

											// An empty answer for "discovery" or "discoveryExt"
											// ends the loop, so the remaining tags are skipped and
											// only the values gathered so far are returned.
											if(tag.equals("discovery") || tag.equals("discoveryExt"))
											{
												if(dcDict.size()==0)
												{
													break;
												}		
											}

											if(tag.compareToIgnoreCase("pdlTypeData")==0)
											{
												// For pdlTypeData, the derived QueueName, UPnPDict
												// and PDLs entries are merged here, and the raw
												// answers still pass through the normalising loop
												// below.
												HashMap<String,String> pdlTypeData=getPDLTypeData(context,dcDict,dataCollector,deviceModelId,deviceOEMId);
												getValues.putAll(pdlTypeData);
											}
											else
											{
												// These raw values are overwritten by their
												// normalised forms in the loop below, because that
												// loop writes the same keys.
												getValues.putAll(dcDict);
											}		
										
											Set<String> keys = dcDict.keySet();
											for (String key : keys)
											{
													String oidValue = dcDict.get(key);

													if(key.equals("PrinterDetectedState"))
													{
														// For example, "A" has no colons and a length of
														// one, so it becomes its character code in hex,
														// "41".
														oidValue=replaceWithNull(oidValue);
													}
													else if(key.equals("DeviceUniqueIdentifier"))
													{
														// Colon-separated hex bytes, e.g. "48:69", become
														// "Hi" before filtering.
														if(oidValue.contains(":"))
														{
															//Convert the hex string to a plain string
															oidValue=convertToNormalString(oidValue);
														}
														// Filtering runs whether or not hex decoding
														// happened, so control characters produced by
														// decoding are removed too.
														oidValue=RemoveSpecialCharacters(oidValue);
													}	
													else if(key.equals("BRInfoMaintenance") || key.equals("BRInfoJamCount"))
													{
														// For example, "1:2:3" becomes "1 2 3".
														oidValue=replaceWithSpace(oidValue);
													}	
													else
													{
														oidValue=CorrectSpecialCharacters(oidValue);
													}	
												
													getValues.put(key, oidValue);
											}
									} //checking tags

									return getValues;
						} //getFromDC

		
						// getPDLTypeFromDataDict always stores a non-null pdlType, so all three
						// entries are produced. UPnPDict is empty unless the PCL3 path found an
						// ieee1284DeviceId.
						public HashMap<String,String> getPDLTypeData(Context context,HashMap<String,String> pdlDataDictionary,MSDataCollector dataCollector,String deviceModelId,String deviceOEMId)
						{
		
									HashMap<String,String> getValues =new HashMap<String,String> ();
									String APDK_Response="",PdlType="";
									HashMap<String,String> PdlInfo=getPDLTypeFromDataDict(context,pdlDataDictionary,dataCollector,deviceOEMId,deviceModelId);
									//get the APDK pdl
									if(PdlInfo.containsKey("APDKResponse")==true)
									{
													APDK_Response= PdlInfo.get("APDKResponse");
									}
									if(PdlInfo.containsKey("pdlType")==true)
									{
													PdlType= PdlInfo.get("pdlType");
									}
									//match pdls based on its keywords
									if(PdlType!=null)
									{
											HashMap<String,String> printerDict=new HashMap<String,String> ();
											String matchedPdlArrString=GetMatchedPdls(PdlType);
											printerDict.put("QueueName","");
											printerDict.put("UPnPDict",APDK_Response);
											printerDict.put("PDLs",matchedPdlArrString);
											getValues.putAll(printerDict);
									}	
									return getValues;
					}//getpdlType
	
					// Scans the collected values in HashMap order, which Java leaves unspecified,
					// and the first value that settles a type ends the scan. With no match, the
					// result is PCLXL. The tests run in order, so "PS" or "XL" anywhere in a value
					// wins over later checks. For example, "PCL5e" falls to the fourth branch and
					// yields PCL5. "PCL 5e" has no "PCL5" substring, so it triggers a pdlExt query
					// instead.
					public HashMap<String,String> getPDLTypeFromDataDict(Context context,HashMap<String,String> DataDictArr,MSDataCollector DataCollectorObj,String deviceOEMId,String deviceModelId)
					{
												
										HashMap<String,String>  pdlInfo=new HashMap<String,String> ();
										String retOIDVal="";
										String PDLType="PCLXL";
										Set<String> TempKeyArr = DataDictArr.keySet();
										 for (String retOIDKey : TempKeyArr)
										 {
												retOIDVal=DataDictArr.get(retOIDKey);
												if(retOIDVal==null) 
												{
												        continue;
												}
												// Plain substring tests: any value containing the
												// letters "PS", even inside a longer word, selects
												// Postscript.
												if(retOIDVal.indexOf("PostScript") !=-1 || retOIDVal.indexOf("Post Script") !=-1 || retOIDVal.indexOf("PS") !=-1)
												{
													PDLType="Postscript";
													break;
												 }
												else if(retOIDVal.indexOf("PCLXL") !=-1 || retOIDVal.indexOf("PCL XL") !=-1 || retOIDVal.indexOf("XL") !=-1  || retOIDVal.indexOf("PCL6") !=-1)
												{
													PDLType="PCLXL";
													break;
												}
												else if(retOIDVal.indexOf("ESC/P2") !=-1 || retOIDVal.indexOf("ESC/P-R") !=-1)
												{
												    PDLType="ESCPR"; 
												    break;
												}
												else if(retOIDVal.indexOf("PCLXL") !=-1  || retOIDVal.indexOf("PCL") !=-1)
												{
														if(retOIDVal.indexOf("PCL5e") !=-1 || retOIDVal.indexOf("PCL5c") !=-1 || retOIDVal.indexOf("PCL5") !=-1)
														{
																PDLType="PCL5"; 
																break;
														}
														else if(retOIDVal.indexOf("PCL3") ==-1 )
														{
															if(retOIDVal.indexOf("PCL") !=-1)
															{
																// The extra "pdlExt" query is made once for each
																// value that reaches this point.
																Map<String,String> pdlExtDictionary=DataCollectorObj.getFromTag(context,"pdlExt",deviceOEMId,deviceModelId);
																String  PdlType = null;
																Set<String> TempLevelVersionKeyArr = pdlExtDictionary.keySet();
																String APDKRes = pdlExtDictionary.get("ieee1284DeviceId");
																String TempValue="";
																for (String TempKey : TempLevelVersionKeyArr)
																{
																		TempValue=pdlExtDictionary.get(TempKey);
																		// The breaks below leave only this inner loop, so
																		// the outer scan continues and a later value can
																		// still replace PDLType. If no pdlLevel or
																		// pdlVersion entry gives a type, PDLType keeps its
																		// previous value.
																		if(TempKey.indexOf("pdlLevel") !=-1)
																		{     
																			  //get the pdl type from level
																			  PdlType=getLevelPDLType(TempValue);
																			  if(PdlType !=null)
																			  {
																				 if(PdlType.equalsIgnoreCase("PCL3") ||  PdlType.toUpperCase().contains("PCL3"))
																				 {
																					   if(APDKRes!=null)
																					   {
																									PDLType =PdlType;
																									break;
																						}
																						else
																						{
																								PDLType =PdlType;
																								break;
																						}
																				  }
																				  else
																				  {
																									PDLType =PdlType;
																									break;
																				  }
																		   }
																	     }//end if pdlLevel
																	else if(TempKey.indexOf("pdlVersion") !=-1)
																	{
																						//get the pdl type from version
																						PdlType=getVersionPDLType(TempValue);
																						if(PdlType !=null)
																						{
																							 PDLType =PdlType;   
																							 break;
																						}
																	}	
																}//end for
															}
														}
														else
														{
																  // A PCL3 value settles the type only when pdlExt
																  // reports an ieee1284DeviceId. That id is returned
																  // as APDKResponse for the UPnPDict entry; otherwise
																  // scanning goes on.
																  Map<String,String> pdlExtDictionary=DataCollectorObj.getFromTag(context,"pdlExt",deviceOEMId,deviceModelId);
																  String APDKRes = pdlExtDictionary.get("ieee1284DeviceId");
																  if(APDKRes!=null)
																  {
																		//get the APDK Response to match the pdls
																		pdlInfo.put("APDKResponse",APDKRes);
																		PDLType="PCL3";
																		break;
																  }
														}
									    				
													
										}//end if PCL

									}//end for

									pdlInfo.put("pdlType",PDLType);
									return pdlInfo;

						}//end getPDLTypeFromDataDict

						// The leading space is required, so "Version 5.0" gives PCL5 while a bare
						// "5.0" gives null, which callers treat as no decision.
						public  String  getVersionPDLType(String PDLVersion)
						{
						   String PDLType=null;
							  if(PDLVersion.indexOf(" 5.") !=-1)
							  {
								 PDLType="PCL5"; 
							  }
							  else if(PDLVersion.indexOf(" 6.") !=-1)
							  {
								 PDLType="PCLXL";
							  }
							  return PDLType;
						}

						// The first match wins, so a level mentioning both "5e" and "6" yields
						// PCL5. Any "6" not caught earlier gives PCLXL, for example "PCL 6". Null
						// means unrecognised.
						public String  getLevelPDLType(String PDLLevel)
						{
								String PDLType=null;
								if(PDLLevel.indexOf("5e") !=-1 || PDLLevel.indexOf("5c") !=-1 || PDLLevel.indexOf("5.1") !=-1 )
								{
									PDLType="PCL5"; 
								}
								 else if(PDLLevel.indexOf("Version 3.0")!=-1)
								{
										PDLType="PCL3";   
								}
								else if(PDLLevel.indexOf("6") !=-1 || PDLLevel.indexOf("6.0") !=-1)
								{
										PDLType="PCLXL"; 
								}
								else if(PDLLevel.indexOf("ESC/P2") !=-1 || PDLLevel.indexOf("ESC/P-R") !=-1)
								{
									    PDLType="ESCPR";
								}
								return PDLType;

						}

						public String  GetMatchedPdls(String PDLType)
						{
								   return matchPDL(PDLType);
						}
	
						// The test is case-insensitive and the first match wins. PostScript,
						// PCLXL, PCL5 and PDF map to application media types, PCL3 and ESCPR come
						// back as their own names, and anything else gives null. PCLXL is tested
						// before PCL5, so "PCLXL" never maps to the plain PCL type.
						public String matchPDL(String forPDL)
						{
									String strPDL = null;
									if (forPDL.toUpperCase().contains(("POSTSCRIPT")))
									{
											strPDL = "application/postscript";
										}
										else if (forPDL.toUpperCase().contains("PCLXL"))
										{
												strPDL = "application/vnd.hp-PCLXL";
										}
										else if ((forPDL.toUpperCase().contains("PCL5")))
										{
												strPDL = "application/vnd.hp-PCL";
										}
										else if ((forPDL.toUpperCase().contains("PDF")))
										{
												strPDL = "application/PDF";
										}
										else if((forPDL.toUpperCase().contains("PCL3")))
										{
												strPDL="PCL3";
										}
										else if ((forPDL.toUpperCase().contains("ESCPR")))
										{
										      strPDL = "ESCPR";
											}
									return strPDL;
					}

					public String RemoveSpecialCharacters(String OidValue)
					{
								Pattern pt = Pattern.compile("[^-a-zA-Z0-9!~`@#$%^*-+();:=_{}\\[\\]&,.?\\\\/|\\\"\\' ]");
				    			Matcher match= pt.matcher(OidValue);
								while(match.find())
								{
										String s= match.group();
										OidValue =OidValue.replaceAll(s, "");
								}
									return OidValue;
					}
	
					public String replaceWithNull(String OidValue)
					{
							// Empty values are returned unchanged; colons are always stripped, and
							// only a single remaining character is converted to two hex digits.
							if(OidValue.length()!=0)
							{
								String temp=OidValue.replaceAll(":","");
								if(temp.length()==1)
								{
									temp = String.format("%02x", (int)temp.charAt(0));
								}
								OidValue=temp;
							}
		
						return OidValue;
				} //end
	
				public String replaceWithSpace(String OidValue)
				{
							if(OidValue.length()!=0)
							{
							OidValue=OidValue.replaceAll(":"," ");
							}
						return OidValue;
				} //end

				// Anything but colon-separated hex pairs, such as text with a colon, is
				// returned unchanged.
				public String convertToNormalString(String OidValue)
				{
					// The whole value must be two-digit hex groups joined by colons, so the string
					// left after colon removal always has an even length for the pair loop.
					if(OidValue.matches("[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2})*"))
					{
						 OidValue=OidValue.replaceAll(":","");
						  StringBuilder output = new StringBuilder();
						  for (int i = 0; i < OidValue.length(); i+=2)
						  {
						     String str = OidValue.substring(i, i+2);
						     output.append((char)Integer.parseInt(str, 16));
						  }
						  OidValue = output.toString();
					}
				return OidValue;
				} //end convertToNormalString

			public String CorrectSpecialCharacters(String OidValue)
			  {
				   // Empty values pass through. NUL characters are stripped here unless the value
				   // has length two or its only NUL is the final character. Any NUL that remains
				   // is still removed by the filter below, because the allowed set excludes it.
				   if(OidValue.length()!=0)
				   {
						  if (OidValue.contains("\0")&& (OidValue.substring(0, OidValue.length()-1)).contains("\0") && OidValue.length()!=2)  
						  {
								OidValue =OidValue.replaceAll("\0","");
							}

							// Ampersands become commas even though the allowed set includes "&",
							// so "A&B" becomes "A,B".
							OidValue =OidValue.replaceAll("&",",");
							Pattern pt = Pattern.compile("[^-a-zA-Z0-9!~`@#$%^*-+();:=_{}\\[\\]&,.?\\\\/|\\\"\\' ]");
							Matcher match= pt.matcher(OidValue);
							if(match.find())
							{
								OidValue=RemoveSpecialCharacters(OidValue);
							}
				    }//end OidValue
					return OidValue;
		      }//end CorrectSpecialCharacters

		}); //end cordova

		// Returned as soon as the task is queued; the collected data or error arrives later
		// through callbackContext.
		return true;

	} //end if get  
		
    return false;
} //end execute

}
